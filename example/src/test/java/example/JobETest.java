package example;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** e) A system-event-listener from faces-config.xml is not registered twice by a reload. */
public class JobETest {
    @Test
    public void listenerRunsOncePerEventAfterReload() throws Exception {
        try (RunningExample ex = new RunningExample()) {
            assertTrue(ex.get("/index.xhtml").contains("renders=[1]"));
            ex.editConfig("<value>Hello</value>", "<value>Changed</value>");
            String page = ex.get("/index.xhtml");
            assertTrue(page, page.contains("greeting=[Changed]") && page.contains("renders=[1]"));
            page = ex.get("/index.xhtml");
            assertTrue(page, page.contains("renders=[1]"));
        }
    }
}
