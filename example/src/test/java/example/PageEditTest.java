/*
 * Checks that facelet pages, includes, tag libraries, tag files and resource library contracts
 * edited while the example runs render on the next request. It also checks how the project stage
 * and refresh-period settings apply. run starts the example with one extra javax.faces context
 * parameter written into web.xml.
 */
package example;

import static org.junit.Assert.*;

import org.junit.Test;

/** Facelet, taglib and contract edits show on the next request. */
public class PageEditTest {
    static RunningExample run(String n, String v, String... p) throws Exception {
        return new RunningExample(p) {
            protected void setup() throws Exception {
                // $0 puts the matched <servlet> back after the new context-param, so the param
                // lands just before each servlet element.
                edit("WEB-INF/web.xml", "<servlet>", "<context-param><param-name>javax.faces." + n
                        + "</param-name><param-value>" + v + "</param-value></context-param>$0");
            }
        };
    }

    @Test
    public void editedPageAndIncludeShowAndUnchangedPageIsNotRecompiled() throws Exception {
        try (RunningExample ex = run("FACELETS_REFRESH_PERIOD", "-1", "-Drebel.log.level=debug")) {
            ex.page("ai", "I1");
            ex.page("a", "A1 <ui:include src=\"ai.xhtml\"/>");
            ex.see("a", "A1 I1");
            // Splitting the log on the compile message for a.xhtml gives one piece more than there
            // are messages, so n > 1 means at least one compile was logged. An equal count after
            // the second request means a.xhtml was not compiled again.
            int n = ex.log().split("facelet \\S*/a.xhtml").length;
            ex.see("a", "A1 I1");
            assertTrue(n > 1 && n == ex.log().split("facelet \\S*/a.xhtml").length);
            ex.page("ai", "I2");
            ex.see("a", "A1 I2");
            ex.edit("a.xhtml", "A1", "A2");
            ex.see("a", "A2 I2");
        }
    }

    @Test
    public void withoutNocacheMojarraRefreshPeriodRules() throws Exception {
        try (RunningExample ex = run("FACELETS_REFRESH_PERIOD", "-1", "-Drebel.mojarra.nocache=false")) {
            ex.page("b", "B1");
            ex.see("b", "B1");
            ex.page("b", "B2");
            // With nocache off, the refresh period of -1 keeps the cached B1 after the page
            // changes.
            ex.see("b", "B1");
        }
    }

    @Test
    public void projectStageDefaultsToDevelopment() throws Exception {
        String s = "#{facesContext.application.projectStage}";
        try (RunningExample ex = new RunningExample()) {
            ex.page("c", s);
            ex.see("c", "Development");
        }
        try (RunningExample ex = run("PROJECT_STAGE", "Production")) {
            ex.page("c", s);
            ex.see("c", "Production");
        }
    }

    @Test
    public void editedTaglibAndTagFileApply() throws Exception {
        try (RunningExample ex = run("FACELETS_LIBRARIES", "/WEB-INF/t.taglib.xml")) {
            ex.page("d", "<t:hi xmlns:t=\"urn:t\"/>");
            ex.see("d", "HI1");
            ex.page("WEB-INF/hi", "HI2");
            ex.see("d", "HI2");
            ex.page("WEB-INF/ho", "HO");
            // Pointing the tag hi at ho.xhtml in the taglib changes its output to HO.
            ex.edit("WEB-INF/t.taglib.xml", "hi.xhtml", "ho.xhtml");
            ex.see("d", "HO");
        }
    }

    @Test
    public void resourceLibraryContractApplies() throws Exception {
        try (RunningExample ex = new RunningExample()) {
            ex.page("t", "PLAIN");
            ex.page("e", "<ui:decorate template=\"/t.xhtml\"/>");
            ex.see("e", "PLAIN");
            ex.page("contracts/c/t", "C1");
            // Maps /e.xhtml to contract c, so its template /t.xhtml then resolves to
            // contracts/c/t.xhtml.
            ex.editConfig("<application>", "$0<resource-library-contracts><contract-mapping><url-pattern>/e.xhtml"
                    + "</url-pattern><contracts>c</contracts></contract-mapping></resource-library-contracts>");
            ex.see("e", "C1");
            ex.page("contracts/c/t", "C2");
            ex.see("e", "C2");
        }
    }
}
