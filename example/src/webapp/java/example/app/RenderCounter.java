/*
 * A system event listener that accepts any source and, on each event, raises the request attribute
 * renders by one, starting at 1, so a page can show how often it ran.
 */
package example.app;

import java.util.Map;
import javax.faces.context.FacesContext;
import javax.faces.event.SystemEvent;
import javax.faces.event.SystemEventListener;

/** Counts its calls per request in the request attribute "renders". */
public class RenderCounter implements SystemEventListener {
    public boolean isListenerForSource(Object source) {
        return true;
    }

    public void processEvent(SystemEvent event) {
        Map<String, Object> req = FacesContext.getCurrentInstance().getExternalContext().getRequestMap();
        Integer n = (Integer) req.get("renders");
        req.put("renders", n == null ? 1 : n + 1);
    }
}
