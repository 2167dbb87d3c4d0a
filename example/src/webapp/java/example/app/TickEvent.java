/*
 * Declares a component system event with the short name tick, built around the component it
 * concerns.
 */
package example.app;

import javax.faces.component.UIComponent;
import javax.faces.event.ComponentSystemEvent;
import javax.faces.event.NamedEvent;

/** A named event, used as f:event type="tick". */
@NamedEvent(shortName = "tick")
public class TickEvent extends ComponentSystemEvent {
    public TickEvent(UIComponent c) {
        super(c);
    }
}
