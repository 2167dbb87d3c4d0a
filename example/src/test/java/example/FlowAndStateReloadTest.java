/*
 * Checks that Faces flows defined in XML or Java, a portlet bridge application, named events and
 * client-side view state keep working after the configuration or a flow class reloads. go loads
 * the index page and posts its form with an outcome.
 */
package example;

import static org.junit.Assert.assertTrue;

import java.nio.file.*;
import org.junit.Test;

/** Flows, portlet bridge, named events and client state after reloads. */
public class FlowAndStateReloadTest {
    static String go(RunningExample x, String o) throws Exception {
        return x.submit(x.get("/index.xhtml"), "go", o);
    }

    @Test
    public void addedAndEditedFlowDefinitionsApply() throws Exception {
        try (RunningExample ex = new RunningExample()) {
            ex.write("fa/fa.xhtml", "<ui:include xmlns:ui=\"http://xmlns.jcp.org/jsf/facelets\" src=\"/index.xhtml\"/>");
            ex.write("fa/fa-flow.xml", "<faces-config xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\"><flow-definition id=\"fa\">"
                    + "<flow-return id=\"done\"><from-outcome>/other</from-outcome></flow-return></flow-definition></faces-config>");
            // Entering flow fa renders the index page through fa.xhtml, which shows flow=[fa].
            String p = go(ex, "fa");
            assertTrue(p.contains("flow=[fa]"));
            ex.edit("fa/fa-flow.xml", "/other", "/index");
            // After the return is edited to /index, leaving by done shows the index page outside
            // any flow.
            assertTrue(ex.submit(p, "go", "done").contains("flow=[]"));
            ex.editConfig("Hello", "Hi");
            // After a config reload, both the XML flow fa and the Java flow jf are usable again.
            assertTrue(go(ex, "fa").contains("flow=[fa]") && go(ex, "jf").contains("OTHER"));
        }
    }

    @Test
    public void reloadedFlowDefinitionClassRebuildsFlows() throws Exception {
        try (RunningExample ex = new RunningExample()) {
            assertTrue(go(ex, "jf").contains("OTHER"));
            String s = new String(Files.readAllBytes(Paths.get("src/webapp/java/example/app/JavaFlow.java")));
            // Recompiles JavaFlow with its start node on /index, so entering jf then shows
            // flow=[jf] instead of OTHER.
            RunningExample.javac(ex.classes(), "JavaFlow", s.replace("/other", "/index"));
            Thread.sleep(600);
            assertTrue(go(ex, "jf").contains("flow=[jf]"));
        }
    }

    @Test
    public void portletBridgeApplicationIsToldOfReloads() throws Exception {
        try (RunningExample ex = new RunningExample()) {
            assertTrue(ex.get("/bridge.xhtml").contains("[false]"));
            ex.editConfig("Hello", "Hi");
            // The same Bridge application instance, made before the reload, reports true
            // afterwards.
            assertTrue(ex.get("/bridge.xhtml").contains("[true]"));
        }
    }

    @Test
    public void namedEventWorksAfterReload() throws Exception {
        try (RunningExample ex = new RunningExample()) {
            ex.get("/event.xhtml");
            ex.editConfig("Hello", "Hi");
            assertTrue(ex.get("/event.xhtml").contains("EVENT"));
        }
    }

    @Test
    public void clientSideStateSurvivesReload() throws Exception {
        try (RunningExample ex = PageEditTest.run("STATE_SAVING_METHOD", "client")) {
            String p = ex.get("/index.xhtml");
            ex.editConfig("Hello", "Hi");
            // The view state was saved on the client before the reload and is posted after it.
            assertTrue(ex.submit(p, "go", "next").contains("OTHER"));
        }
    }
}
