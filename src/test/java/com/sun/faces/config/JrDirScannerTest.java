/*
 * Tests both ways JrDirScanner finds annotated classes: from faces-config.xml locations inside a
 * module directory, and from the directories that a rebel.xml under WEB-INF/classes lists. A stub
 * JrClassFile decides whether a class is annotated from the file's content. The write and context
 * helpers are package-visible and are also used by ContextRootFlowListenerTest.
 */
package com.sun.faces.config;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JrDirScannerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Reports a class file as annotated when its content says so. */
    private final JrClassFile scanner = in -> {
        // A single read of at most 64 bytes, enough for the short test contents; position then
        // gives the number of bytes read.
        ByteBuffer b = ByteBuffer.allocate(64);
        in.read(b);
        // Decodes only the bytes actually read, so unused buffer space does not affect the match.
        return new String(b.array(), 0, b.position(), "UTF-8").contains("@Annotated");
    };

    @Test
    public void findsAnnotatedClassesBesideMetaInfFacesConfig() throws Exception {
        File lib = tmp.newFolder("lib");
        write(lib, "META-INF/faces-config.xml", "<faces-config/>");
        write(lib, "a/Bean.class", "@Annotated");
        write(lib, "a/Plain.class", "plain");
        write(lib, "a/b/Outer$Inner.class", "@Annotated");
        write(lib, "a/readme.txt", "@Annotated");

        Set<String> found = new HashSet<String>();
        // The list mixes a URI, a URL and a plain String, and the call is expected to accept all
        // three without throwing.
        JrDirScanner.findClasses(context(null, null), Arrays.asList(new File(lib, "META-INF/faces-config.xml").toURI(),
                new File(lib, "a/readme.txt").toURI().toURL(), "not a location"), found, scanner);
        // a/Plain.class has no marker and a/readme.txt is not a class file, so only the two
        // annotated classes remain. The nested path becomes a dotted name, and the inner class
        // keeps its $.
        assertEquals(new HashSet<String>(Arrays.asList("a.Bean", "a.b.Outer$Inner")), found);
    }

    @Test
    public void scansTheDirectoriesThatRebelXmlMapsOntoWebInfClasses() throws Exception {
        File mapped = tmp.newFolder("mapped");
        write(mapped, "p/Bean.class", "@Annotated");
        write(mapped, "skip/Bean.class", "@Annotated");
        File classes = tmp.newFolder("web", "WEB-INF", "classes");
        write(classes, "rebel.xml", "<application><classpath><dir name=\"" + new File(mapped, "missing") + "\"/><dir name=\"" + mapped.getAbsolutePath()
                + "\"><exclude name=\"skip/**\"/></dir></classpath></application>");

        Set<String> found = new HashSet<String>();
        JrDirScanner.findClassesInJrebelDirs(context(classes.getAbsolutePath(), null), found, scanner);
        // Only p.Bean is expected, so the missing directory is passed over and the exclude is
        // honoured. getRealPath answers with the classes directory for any argument.
        assertEquals(new HashSet<String>(Arrays.asList("p.Bean")), found);
    }

    static void write(File dir, String path, String content) throws IOException {
        File f = new File(dir, path);
        // Creates missing parent directories, so nested paths such as a/b/Outer$Inner.class can be
        // written.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes("UTF-8"));
    }

    /** A servlet context that knows only its real path and its root resource. */
    static ServletContext context(String realPath, File root) {
        // A dynamic proxy that answers by method name; every method not listed returns null.
        return (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(), new Class<?>[] { ServletContext.class },
                (proxy, m, args) -> {
                    switch (m.getName()) {
                    case "getRealPath": return realPath;
                    // The root directory as a URL; calling getResource on a context built with a
                    // null root throws NullPointerException.
                    case "getResource": return root.toURI().toURL();
                    // hashCode and equals use identity without calling back into the proxy, so the
                    // context can serve as a map key or set member.
                    case "hashCode": return System.identityHashCode(proxy);
                    case "equals": return proxy == args[0];
                    default: return null;
                    }
                });
    }
}
