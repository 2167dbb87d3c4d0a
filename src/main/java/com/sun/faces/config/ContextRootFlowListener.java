/*
 * Watches the web application's root directory for files whose path ends in "-flow.xml" and
 * exposes a dirty flag that the configuration reload check polls. The constructor resolves the
 * context root to a directory and registers an inner listener with the file-event integration.
 * Add, change, remove and dirty events all go through one routine, which sets the flag when the
 * file, or for a directory event one of its direct entries, matches the suffix. Callers poll
 * isDirty, rebuild, then call reset; destroy unregisters the listener.
 */
package com.sun.faces.config;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletContext;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class ContextRootFlowListener {

    private static Logger log = LoggerFactory.getLogger("Mojarra");

    private FileEventListener innerFileListener;
    private boolean failed;
    /**
     * Volatile because file events arrive on a different thread from the one that polls and
     * resets; only setDirty sets it and only reset clears it.
     */
    volatile boolean dirty;

    private String name;

    /**
     * Read once at class load; when true, polling, dirty marking and failures are logged at info
     * level.
     */
    private static boolean TEST = ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");

    public ContextRootFlowListener(ServletContext context) {
        try {
            URL url = context.getResource("/");
            File dir = ResourceUtils.getFile(url);
            name = dir.getAbsolutePath();
            innerFileListener = new DirtyListener(new FlowFileFilter(), true);
            // Registration is attempted only when the root resolves to a directory; a refused
            // registration sets failed, and reset does not clear failed, so every later poll
            // reports dirty.
            if (dir.isDirectory() && !ResourceIntegrationFactory.getInstance().addFileListener(dir, innerFileListener)) {
                failed = true;
                log.warn("Failed to add filelistener to " + name + " for listening Flow XML files.");
            } else {
                log.info("Watching " + name + " for Flow XML files.");
            }
        } catch (MalformedURLException e) {
            log.error(e);
        }
    }

    public void destroy() {
        ResourceIntegrationFactory.getInstance().removeFileListener(innerFileListener);
        innerFileListener = null;
    }

    public void reset() {
        dirty = false;
    }

    public synchronized boolean isDirty() {
        // A watching failure counts as dirty, so callers rebuild rather than miss changes they can
        // no longer observe.
        boolean result = failed || dirty;
        if (TEST) {
            log.info("checking if ContextRootFlowListener is dirty for : " + name + " result = " + result);
        }
        return result;
    }

    private void setDirty() {
        if (TEST) {
            log.info("ContextRootFlowListener:dirty for : " + name);
        }
        dirty = true;
    }

    private class DirtyListener implements FileEventListener {

        private final boolean recursive;
        private FileFilter filter;

        DirtyListener(FileFilter filter, boolean recursive) {
            this.recursive = recursive;
            this.filter = filter;
        }

        public boolean isRecursive() {
            return recursive;
        }

        public void onFileAdd(File file) {
            makeDirty(file);
        }

        public void onFileChange(File file) {
            makeDirty(file);
        }

        public void onFileRemove(File file) {
            makeDirty(file);
        }

        public void onFileDirty(File file) {
            makeDirty(file);
        }

        private void makeDirty(File file) {
            // Returns early once already dirty, so repeated events between polls do no file-system
            // work.
            if (isDirty()) {
                return;
            }
            // Locks the outer instance, the same monitor isDirty holds, so a poll never sees a
            // half-made decision.
            synchronized (ContextRootFlowListener.this) {
                // For a directory event only the names of its direct entries are tested, because
                // the directory itself never passes the filter.
                if (file != null && file.isDirectory()) {
                    if (checkFolder(file)) {
                        setDirty();
                    }
                    return;
                }

                if (filter.accept(file)) {
                    setDirty();
                }
            }
        }

        private boolean checkFolder(File folder) {
            // list() yields null when the path is not a readable directory, which counts as no
            // match.
            String[] files = folder.list();
            if (files == null) {
                return false;
            }
            for (int i = 0; i < files.length; i++) {
                if (ContextRootFlowListener.acceptFile(files[i])) {
                    return true;
                }
            }
            return false;
        }

        public void onFailure() {
            if (TEST) {
                log.info("ContextRootFlowListener:failed for : " + name);
            }
            failed = true;
        }
    }

    private class FlowFileFilter implements FileFilter {

        public boolean accept(File file) {
            // Matches on the absolute path, so "/app/orders-flow.xml" is accepted while
            // "/app/orders-flow.xml.bak" is not.
            return file != null && !file.isDirectory() && acceptFile(file.getAbsolutePath());
        }
    }

    private static boolean acceptFile(String path) {
        return path.endsWith("-flow.xml");
    }
}
