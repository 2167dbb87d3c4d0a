/*
 * Tests two static helpers of FacesConfigReloader. The first is replaceRebelPaths, which rewrites
 * URLs that a classpath search found, using the servlet context set beforehand. The second is the
 * cache of scan results, keyed by class loader, prefix and suffix.
 */
package com.sun.faces.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.zeroturnaround.javarebel.RebelServletContext;

public class FacesConfigReloaderTest {

    @Test
    public void newlyFoundPathsAreReplacedByWhatTheRebelContextResolves() throws Exception {
        Set<URL> before = urls("file:/deployed/META-INF/a.taglib.xml");
        Set<URL> all = urls("file:/deployed/META-INF/a.taglib.xml", "file:/deployed/META-INF/b.taglib.xml");
        URL searched = new URL("file:/deployed/META-INF/");

        // With no servlet context set, the call leaves all unchanged.
        FacesConfigReloader.replaceRebelPaths(before, all, "META-INF/", searched);
        assertEquals(urls("file:/deployed/META-INF/a.taglib.xml", "file:/deployed/META-INF/b.taglib.xml"), all);

        // The anonymous context resolves resources only; getRealPath always gives null.
        FacesConfigReloader.setServletContext(new RebelServletContext() {
            public URL getResource(String path) throws java.net.MalformedURLException {
                // Only paths starting with /META-INF/b resolve, to a URL under file:/src; every
                // other path gives null.
                return path.startsWith("/META-INF/b") ? new URL("file:/src" + path) : null;
            }

            public String getRealPath(String path) {
                return null;
            }
        });
        try {
            FacesConfigReloader.replaceRebelPaths(before, all, "META-INF/", searched);
        } finally {
            // Cleared in finally, so the static context does not carry over into other tests.
            FacesConfigReloader.setServletContext(null);
        }
        // b.taglib.xml, which is in all but not in before, is swapped for the URL the context
        // resolved, while a.taglib.xml keeps its deployed URL.
        assertEquals(urls("file:/deployed/META-INF/a.taglib.xml", "file:/src/META-INF/b.taglib.xml"), all);
    }

    @Test
    public void scanResultsAreRecordedPerLoaderPrefixAndSuffix() throws Exception {
        ClassLoader cl = getClass().getClassLoader();
        URL[] found = { new URL("file:/x/META-INF/a.taglib.xml") };
        FacesConfigReloader.recordScanResults(cl, "META-INF/", ".taglib.xml", found);
        // assertSame shows that the same array instance comes back, not a copy.
        assertSame(found, FacesConfigReloader.getScanResults(cl, "META-INF/", ".taglib.xml"));
        // A different suffix misses, and so does a different loader in the next line, so both take
        // part in the lookup key.
        assertNull(FacesConfigReloader.getScanResults(cl, "META-INF/", ".xml"));
        assertNull(FacesConfigReloader.getScanResults(new java.net.URLClassLoader(new URL[0]), "META-INF/", ".taglib.xml"));
    }

    private static Set<URL> urls(String... specs) throws Exception {
        Set<URL> result = new HashSet<URL>();
        for (String s : specs) {
            result.add(new URL(s));
        }
        return result;
    }
}
