/*
 * Runs the example app in a child JVM and checks, request by request, that edits of
 * WEB-INF/faces-config.xml change greetings, navigation, managed beans and listeners without
 * losing session state. Each test starts its own RunningExample, edits the config through
 * editConfig, which waits for the watcher, and then asserts on the rendered page or the process
 * log.
 */
package example;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The example starts under the stand-in host and takes edits of faces-config.xml. */
public class FacesConfigEditTest {
    /** The host loads the plugin; the page renders through the patched classes, which watch faces-config.xml. */
    @Test
    public void startsUnderTheHostAndWatchesFacesConfig() throws Exception {
        try (RunningExample ex = new RunningExample()) {
            String page = ex.get("/index.xhtml");
            // The count starts at 1 because getNextCount increments on each render in the fresh
            // session.
            assertTrue(page, page.contains("INDEX greeting=[Hello] count=[1]"));
            String log = ex.log();
            // The log must name the copied webapp's faces-config.xml, which shows that the patched
            // classes found that file and watch it.
            assertTrue(log, log.matches("(?s).*Mojarra will watch conf file:\\S*/webapp/WEB-INF/faces-config\\.xml\\s.*"));
        }
    }

    /** An edit of faces-config.xml applies on the next request, in the same session bean. */
    @Test
    public void editAppliesOnNextRequest() throws Exception {
        try (RunningExample ex = new RunningExample()) {
            // Pressing add runs UserBean.addCase, which registers the runtime outcome while the
            // app runs; the next submit proves that it navigates.
            String page = ex.submit(ex.get("/index.xhtml"), "add", "");
            assertTrue(page, ex.submit(page, "go", "runtime").contains("OTHER"));
            // Three edits: the greeting value changes, all navigation rules are replaced by one
            // wildcard rule for "later", and a request-scoped bean "extra" is added before the
            // closing tag.
            ex.editConfig("<value>Hello</value>", "<value>Changed</value>",
                    "<navigation-rule>.*</navigation-rule>",
                    "<navigation-rule><from-view-id>*</from-view-id><navigation-case><from-outcome>later</from-outcome>"
                    + "<to-view-id>/other.xhtml</to-view-id></navigation-case></navigation-rule>",
                    "</faces-config>", "<managed-bean><managed-bean-name>extra</managed-bean-name>"
                    + "<managed-bean-class>example.app.UserBean</managed-bean-class><managed-bean-scope>request</managed-bean-scope>"
                    + "<managed-property><property-name>greeting</property-name><value>extra-bean</value></managed-property>"
                    + "</managed-bean></faces-config>");
            page = ex.get("/index.xhtml");
            // count=[4] and inits=[1] show that the same session bean lived on through the reload,
            // while greeting took the new value.
            assertTrue(page, page.contains("greeting=[Changed] count=[4] inits=[1] extra=[extra-bean]"));
            assertTrue(ex.submit(page, "go", "later").contains("OTHER"));
            // The case that addCase added while the app ran still navigates after the reload.
            assertTrue(ex.submit(ex.get("/index.xhtml"), "go", "runtime").contains("OTHER"));
            // The old rules are gone, so "next" has no case and the post renders index again.
            page = ex.submit(ex.get("/index.xhtml"), "go", "next");
            assertTrue(page, page.contains("INDEX"));
        }
    }

    /** A malformed faces-config.xml is logged as a failed reload; the fixed file reloads on the next request. */
    @Test
    public void malformedEditIsLoggedAndFixedEditReloads() throws Exception {
        try (RunningExample ex = new RunningExample()) {
            assertTrue(ex.get("/index.xhtml").contains("greeting=[Hello]"));
            ex.editConfig("<value>Hello</value>", "<value>Broken</value><unclosed>");
            // The broken file still lets the page render; the failure shows only in the log.
            assertTrue(ex.get("/index.xhtml").contains("INDEX"));
            assertTrue(ex.log(), ex.log().contains("Reloading of mojarra failed"));
            ex.editConfig("<unclosed>", "", "Broken", "Fixed");
            String page = ex.get("/index.xhtml");
            assertTrue(page, page.contains("greeting=[Fixed]"));
        }
    }

    /** A vetoed bean class is left alone by a reload; with postconstruct on, @PostConstruct runs on rebuild. */
    @Test
    public void vetoedBeanIsUntouched() throws Exception {
        try (RunningExample ex = new RunningExample("-Drebel.mojarra.reload.vetoed_classes=example.app.UserBean")) {
            assertTrue(ex.get("/index.xhtml").contains("greeting=[Hello] count=[1]"));
            ex.editConfig("<value>Hello</value>", "<value>Changed</value>");
            String page = ex.get("/index.xhtml");
            // The vetoed bean keeps Hello while its count goes on to 2.
            assertTrue(page, page.contains("greeting=[Hello] count=[2]"));
            assertTrue(ex.log(), ex.log().contains("Skipping vetoed bean 'example.app.UserBean'"));
        }
    }

    @Test
    public void postConstructRunsAgainOnRebuild() throws Exception {
        try (RunningExample ex = new RunningExample("-Drebel.mojarra.postconstruct=true")) {
            assertTrue(ex.get("/index.xhtml").contains("greeting=[Hello] count=[1] inits=[1]"));
            ex.editConfig("<value>Hello</value>", "<value>Changed</value>");
            String page = ex.get("/index.xhtml");
            // count=[2] with inits=[2] shows that the rebuilt bean kept its counter and ran
            // @PostConstruct a second time.
            assertTrue(page, page.contains("greeting=[Changed] count=[2] inits=[2]"));
        }
    }

    /** A system-event-listener from faces-config.xml is not registered twice by a reload. */
    @Test
    public void listenerRunsOncePerEventAfterReload() throws Exception {
        try (RunningExample ex = new RunningExample()) {
            assertTrue(ex.get("/index.xhtml").contains("renders=[1]"));
            ex.editConfig("<value>Hello</value>", "<value>Changed</value>");
            String page = ex.get("/index.xhtml");
            // A listener registered twice would make this renders=[2].
            assertTrue(page, page.contains("greeting=[Changed]") && page.contains("renders=[1]"));
            page = ex.get("/index.xhtml");
            assertTrue(page, page.contains("renders=[1]"));
        }
    }
}
