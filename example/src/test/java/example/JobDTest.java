package example;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** d) A vetoed bean class is left alone by a reload; with postconstruct on, @PostConstruct runs on rebuild. */
public class JobDTest {
    @Test
    public void vetoedBeanIsUntouched() throws Exception {
        try (RunningExample ex = new RunningExample("-Drebel.mojarra.reload.vetoed_classes=example.app.UserBean")) {
            assertTrue(ex.get("/index.xhtml").contains("greeting=[Hello] count=[1]"));
            ex.editConfig("<value>Hello</value>", "<value>Changed</value>");
            String page = ex.get("/index.xhtml");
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
            assertTrue(page, page.contains("greeting=[Changed] count=[2] inits=[2]"));
        }
    }
}
