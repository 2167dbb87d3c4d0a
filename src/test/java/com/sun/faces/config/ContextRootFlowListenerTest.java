/*
 * Checks that a ContextRootFlowListener watching a temporary directory stays clean after a page
 * and a plain flow.xml are written. It must become dirty once orders/orders-flow.xml appears, and
 * be clean again after reset.
 */
package com.sun.faces.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ContextRootFlowListenerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void onlyFlowDefinitionsMarkItDirtyUntilReset() throws Exception {
        File root = tmp.getRoot();
        ContextRootFlowListener listener = new ContextRootFlowListener(JrDirScannerTest.context(null, root));
        try {
            JrDirScannerTest.write(root, "pages/page.xhtml", "<html/>");
            JrDirScannerTest.write(root, "pages/flow.xml", "<faces-config/>");
            // The fixed 600 ms wait gives the watcher time to notice the first two files before
            // the test asserts that nothing was flagged.
            Thread.sleep(600);
            assertFalse(listener.isDirty());

            JrDirScannerTest.write(root, "orders/orders-flow.xml", "<faces-config/>");
            // Polls up to 50 times at 100 ms each, about 5 seconds, and stops as soon as the
            // listener turns dirty.
            for (int i = 0; i < 50 && !listener.isDirty(); i++) {
                Thread.sleep(100);
            }
            assertTrue(listener.isDirty());
            listener.reset();
            assertFalse(listener.isDirty());
        } finally {
            // destroy runs in finally, so the listener is stopped even when an assertion fails.
            listener.destroy();
        }
    }
}
