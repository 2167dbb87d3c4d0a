/*
 * Checks that annotated managed beans compiled while the example runs become usable. bean compiles
 * a class into a directory, see writes a page that prints the bean's v and the annotation-map flag
 * and then asserts on it, and module builds a class directory with its own faces-config.xml for
 * the class path.
 */
package example;

import java.nio.file.*;
import org.junit.Test;

/** New or changed annotated classes are used without a restart; #{c.v} shows bean c. */
public class AnnotatedClassReloadTest {
    /**
     * The compiled class is a session bean whose v is injected from the annotation value v and
     * whose getV appends a rising counter. For bean a with v "a", the first read gives "a1" and
     * the second "a2".
     */
    static Path bean(Path d, String c, String v) throws Exception {
        return RunningExample.javac(d, c, "import javax.faces.bean.*; @ManagedBean @SessionScoped public class " + c
                + " { @ManagedProperty(\"" + v + "\") String v; int n; public void setV(String s) { v = s; } public String getV() { return v + ++n; } }");
    }

    static void see(RunningExample ex, String c, String s) throws Exception {
        // The applicationScope part renders nothing when the attribute is unset, so expectations
        // like "[a1]" match either way; only the jandex test asserts its "true".
        ex.page(c, "[#{" + c + ".v}] #{applicationScope['org.jboss.as.jsf.ANNOTATION_MAP_CONVERTED']}");
        ex.see(c, s);
    }

    static Path module(String c) throws Exception {
        Path d = bean(Files.createTempDirectory("classes"), c, c);
        // The META-INF/faces-config.xml marks the directory as a faces module, which
        // classPathModuleWithFacesConfigIsScanned relies on.
        Files.write(Files.createDirectory(d.resolve("META-INF")).resolve("faces-config.xml"), "<faces-config version='2.2'/>".getBytes());
        return d;
    }

    @Test
    public void newClassInWebInfClassesIsUsed() throws Exception {
        try (RunningExample ex = new RunningExample()) {
            bean(ex.classes(), "a", "a");
            see(ex, "a", "[a1]");
        }
    }

    @Test
    public void classInRebelXmlMappedDirIsUsed() throws Exception {
        Path d = Files.createTempDirectory("classes");
        try (RunningExample ex = new RunningExample(d) {
            protected void setup() throws Exception {
                write("WEB-INF/classes/rebel.xml", "<a><classpath><dir name='" + d + "'/></classpath></a>");
            }
        }) {
            bean(d, "b", "b");
            see(ex, "b", "[b1]");
        }
    }

    @Test
    public void classPathModuleWithFacesConfigIsScanned() throws Exception {
        try (RunningExample ex = new RunningExample(module("c"))) {
            see(ex, "c", "[c1]");
        }
    }

    @Test
    public void withoutScanOnlyConfigFilesAreWatched() throws Exception {
        try (RunningExample ex = new RunningExample(module("m"), "-Drebel.mojarra.scan=false")) {
            bean(ex.classes(), "d", "d");
            // With scanning off, the new class is no bean yet, so v renders empty. The config edit
            // below makes the reload pick d up, but m from the class-path module stays absent.
            see(ex, "d", "[]");
            ex.editConfig("Hello", "Hi");
            ex.see("d", "[d1]");
            see(ex, "m", "[]");
        }
    }

    @Test
    public void reloadedBeanClassRebuildsLiveInstance() throws Exception {
        try (RunningExample ex = new RunningExample("-Drebel.mojarra.scan=false") {
            protected void setup() throws Exception {
                bean(classes(), "e", "old");
            }
        }) {
            see(ex, "e", "[old1]");
            bean(ex.classes(), "e", "new");
            // The 2 shows that the live session instance kept n from the first request while v
            // took the new annotation value.
            see(ex, "e", "[new2]");
        }
    }

    @Test
    public void jandexProviderFindsClassesAddedLater() throws Exception {
        try (RunningExample ex = new RunningExample(Paths.get("target/test-classes/jandex")) {
            protected void setup() throws Exception {
                bean(classes(), "f", "f");
            }
        }) {
            see(ex, "f", "[f1] true");
            bean(ex.classes(), "g", "g");
            see(ex, "g", "[g1] true");
        }
    }
}
