/*
 * Produces a Faces flow with id jf and an empty defining document id, whose start node is the view
 * /other.xhtml, so entering jf shows that page.
 */
package example.app;

import javax.enterprise.inject.Produces;
import javax.faces.flow.Flow;
import javax.faces.flow.builder.*;

/** The flow "jf", defined in Java. */
public class JavaFlow {
    @Produces
    @FlowDefinition
    public Flow define(@FlowBuilderParameter FlowBuilder b) {
        b.id("", "jf");
        b.viewNode("jf", "/other.xhtml").markAsStartNode();
        return b.getFlow();
    }
}
