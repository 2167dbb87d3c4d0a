package example;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** a) The host loads the plugin; the page renders through the patched classes, which watch faces-config.xml. */
public class JobATest {
    @Test
    public void startsUnderTheHostAndWatchesFacesConfig() throws Exception {
        try (RunningExample ex = new RunningExample()) {
            String page = ex.get("/index.xhtml");
            assertTrue(page, page.contains("INDEX greeting=[Hello] count=[1]"));
            String log = ex.log();
            assertTrue(log, log.matches("(?s).*Mojarra will watch conf file:\\S*/webapp/WEB-INF/faces-config\\.xml\\s.*"));
        }
    }
}
