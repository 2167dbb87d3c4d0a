package example;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** c) A malformed faces-config.xml is logged as a failed reload; the fixed file reloads on the next request. */
public class JobCTest {
    @Test
    public void malformedEditIsLoggedAndFixedEditReloads() throws Exception {
        try (RunningExample ex = new RunningExample()) {
            assertTrue(ex.get("/index.xhtml").contains("greeting=[Hello]"));
            ex.editConfig("<value>Hello</value>", "<value>Broken</value><unclosed>");
            assertTrue(ex.get("/index.xhtml").contains("INDEX"));
            assertTrue(ex.log(), ex.log().contains("Reloading of mojarra failed"));
            ex.editConfig("<unclosed>", "", "Broken", "Fixed");
            String page = ex.get("/index.xhtml");
            assertTrue(page, page.contains("greeting=[Fixed]"));
        }
    }
}
