package example;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** b) An edit of faces-config.xml applies on the next request, in the same session bean. */
public class JobBTest {
    @Test
    public void editAppliesOnNextRequest() throws Exception {
        try (RunningExample ex = new RunningExample()) {
            String page = ex.submit(ex.get("/index.xhtml"), "add", "");
            assertTrue(page, ex.submit(page, "go", "runtime").contains("OTHER"));
            ex.editConfig("<value>Hello</value>", "<value>Changed</value>",
                    "<navigation-rule>.*</navigation-rule>",
                    "<navigation-rule><from-view-id>*</from-view-id><navigation-case><from-outcome>later</from-outcome>"
                    + "<to-view-id>/other.xhtml</to-view-id></navigation-case></navigation-rule>",
                    "</faces-config>", "<managed-bean><managed-bean-name>extra</managed-bean-name>"
                    + "<managed-bean-class>example.app.UserBean</managed-bean-class><managed-bean-scope>request</managed-bean-scope>"
                    + "<managed-property><property-name>greeting</property-name><value>extra-bean</value></managed-property>"
                    + "</managed-bean></faces-config>");
            page = ex.get("/index.xhtml");
            assertTrue(page, page.contains("greeting=[Changed] count=[4] inits=[1] extra=[extra-bean]"));
            assertTrue(ex.submit(page, "go", "later").contains("OTHER"));
            assertTrue(ex.submit(ex.get("/index.xhtml"), "go", "runtime").contains("OTHER"));
            page = ex.submit(ex.get("/index.xhtml"), "go", "next");
            assertTrue(page, page.contains("INDEX"));
        }
    }
}
