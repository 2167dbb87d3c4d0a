/*
 * Tracks the faces configuration files and scanned directories of one servlet context and rebuilds
 * that configuration in place when they change. The constructor stores itself on the application
 * associate, watches each non-jar configuration URL and, when annotation scanning is on, also
 * watches directories queued earlier by add plus the class loader's extra URLs, and starts the
 * flow watchers. The static reload entry point polls checkUpdate; on a change it snapshots
 * navigation differences, clears lifecycle, associate, bean and render-kit state, reinitializes
 * the configuration under a fresh init context, reloads flows and contracts, reinitializes tracked
 * beans and reapplies the snapshot. Static maps also cache classpath scan results per class
 * loader.
 */
package com.sun.faces.config;

import com.sun.faces.application.ApplicationAssociate;
import com.sun.faces.application.JrApplication;
import com.sun.faces.application.JrApplicationAssociate;
import com.sun.faces.application.JrInitFacesContext;
import com.sun.faces.lifecycle.JrLifecycle;
import com.sun.faces.mgbean.BeanTracker;
import com.sun.faces.mgbean.ReinitializableBeanManager;
import com.sun.faces.renderkit.JrRenderKitFactory;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.faces.FactoryFinder;
import javax.faces.application.Application;
import javax.faces.application.NavigationCase;
import javax.faces.application.NavigationHandler;
import javax.faces.application.ViewHandler;
import javax.faces.context.FacesContext;
import javax.faces.render.RenderKitFactory;
import javax.servlet.ServletContext;

import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.monitor.FileMonitorAdapter;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.jrebel.mojarra.MojarraPlugin;

public class FacesConfigReloader {

    private static final String MONITOR_KEY = "FacesConfigReloader.reload";
    /**
     * Identity string of this class used as a monitor key; isReloading reports whether that
     * monitor is entered, which is only while reinitialization runs.
     */
    private static final String RELOAD_KEY = MiscUtil.identityToString(FacesConfigReloader.class);
    private static final Logger log = LoggerFactory.getLogger("Mojarra");
    /**
     * Holds the watched configuration files and recursive directories; its dirty state is one
     * input to checkUpdate.
     */
    protected FileMonitorAdapter resources = new FileMonitorAdapter();
    protected CdiFlowWatcher cdiFlowWatcher;
    ContextRootFlowListener contextRootFlowListener;

    /**
     * Directories reported by add before the context has a reloader; weak keys let an undeployed
     * context be collected. The map also serves as the lock that orders reloader registration
     * against add.
     */
    private static Map<ServletContext, Set<File>> futureObjects = new WeakHashMap<ServletContext, Set<File>>();
    /*
     * Scan results per class loader.
     * Key is the prefix + "&" + the suffix.
     */
    private static final Map<ClassLoader, Map<String, URL[]>> scanResults = new WeakHashMap<ClassLoader, Map<String, URL[]>>();
    /**
     * Per-thread servlet context set by setServletContext and read by replaceRebelPaths.
     */
    private static ThreadLocal<RebelServletContext> servletContext = new ThreadLocal<RebelServletContext>();

    public FacesConfigReloader(JrApplicationAssociate jrAa, ServletContext sc, List<?> urls) {
        StopWatch sw = log.createStopWatch("FacesConfigReloader.initialize");
        try {
            // Registering under the lock add uses means add either finds this reloader and watches
            // directly, or has already queued its directory where the read below picks it up.
            synchronized (futureObjects) {
                jrAa.setFacesConfigReloader(this);
            }
            // Entries may be URL or URI; anything else, or a URI that cannot become a URL, is only
            // logged as unknown.
            for (Object o : urls) {
                URL u = null;
                if (o instanceof URL) {
                    u = (URL) o;
                } else if (o instanceof URI) {
                    try {
                        u = ((URI) o).toURL();
                    } catch (MalformedURLException e) {
                        // ignored, reported as unknown conf below
                    }
                }
                if (u == null) {
                    log.warn("Unknown Mojarra conf {}", o);
                } else {
                    log.info("Mojarra will watch conf {}", u);
                    // Configuration inside jar archives is logged but not added to the watched
                    // files.
                    if (!ResourceUtils.isJarURL(u)) {
                        resources.addFile(ResourceUtils.getFile(u, (RebelServletContext) sc));
                    }
                }
            }
            if (!MojarraPlugin.ANNOTATION_SCAN) {
                return;
            }

            Set<File> directories;
            synchronized (futureObjects) {
                // getFiles may return the set held in futureObjects itself, so the additions below
                // extend that set; the map entry is removed once the directories are watched.
                directories = getFiles(sc);
            }
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            URL[] rebelUrls = IntegrationFactory.getInstance().getRebelURLs(cl);
            if (rebelUrls != null) {
                for (URL u : rebelUrls) {
                    directories.add(ResourceUtils.getFile(u));
                }
            }

            // Each flow watcher exists only when its kind of flow is supported; otherwise it stays
            // null and checkUpdate and reload skip it.
            if (FlowsUtil.isFlowsSupported()) {
                contextRootFlowListener = new ContextRootFlowListener(sc);
            }

            for (File f : directories) {
                resources.addRecursiveDir(f);
            }
            synchronized (futureObjects) {
                futureObjects.remove(sc);
            }
            if (FlowsUtil.isAnnotatedFlowsSupported()) {
                cdiFlowWatcher = new CdiFlowWatcher(sc);
                ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(cdiFlowWatcher));
            } else {
                log.debug(CdiFlowWatcher.class.getName() + " not started");
            }
        } finally {
            if (sw != null) {
                sw.stop();
            }
        }
    }

    /**
     * Called as scanning finds directories; without a reloader for the context the directory is
     * queued for the constructor, otherwise it is watched at once, outside the lock.
     */
    public static void add(ServletContext sc, File f) {
        if (!MojarraPlugin.ANNOTATION_SCAN) {
            return;
        }
        ApplicationAssociate aa = ApplicationAssociate.getInstance(sc);
        FacesConfigReloader reloader = null;
        synchronized (futureObjects) {
            if (aa instanceof JrApplicationAssociate) {
                JrApplicationAssociate jrAa = (JrApplicationAssociate) aa;
                reloader = jrAa.getFacesConfigReloader();
            }
            if (reloader == null) {
                Set<File> list = getFiles(sc);
                list.add(f);
                futureObjects.put(sc, list);
            }
        }
        if (reloader != null) {
            reloader.resources.addRecursiveDir(f);
        }
    }

    /**
     * Never returns null; a freshly made set is stored only if the caller puts it into the map.
     */
    private static Set<File> getFiles(ServletContext sc) {
        Set<File> list = futureObjects.get(sc);
        if (list == null) {
            list = new HashSet<File>();
        }
        return list;
    }

    /**
     * Combines with |= so every source is queried even after one has already reported a change.
     */
    public synchronized boolean checkUpdate() {
        boolean dirty = resources.isDirty();
        if (cdiFlowWatcher != null) {
            dirty |= cdiFlowWatcher.isDirty();
        }
        if (contextRootFlowListener != null) {
            dirty |= contextRootFlowListener.isDirty();
        }
        return dirty;
    }

    /**
     * Creates a reloader only for the extended associate type and only if none exists; the
     * constructor attaches itself to the associate, so the new instance need not be kept.
     */
    public static void create(ServletContext sc, List<?> urls) {
        ApplicationAssociate aa = ApplicationAssociate.getInstance(sc);
        if (aa instanceof JrApplicationAssociate) {
            JrApplicationAssociate jrAa = (JrApplicationAssociate) aa;
            if (jrAa.getFacesConfigReloader() == null) {
                new FacesConfigReloader(jrAa, sc, urls);
            }
        }
    }

    /**
     * Stops the root flow listener before dropping it, then detaches any reloader from the
     * associate.
     */
    public static void destroy(ServletContext sc) {
        ApplicationAssociate aa = ApplicationAssociate.getInstance(sc);
        if (aa instanceof JrApplicationAssociate) {
            JrApplicationAssociate jrAa = (JrApplicationAssociate) aa;
            FacesConfigReloader reloader = jrAa.getFacesConfigReloader();
            if (reloader != null) {
                reloader.cdiFlowWatcher = null;
                if (reloader.contextRootFlowListener != null) {
                    reloader.contextRootFlowListener.destroy();
                    reloader.contextRootFlowListener = null;
                }
            }
            jrAa.setFacesConfigReloader(null);
        }
    }

    public static void reload(JrLifecycle lifecycle, FacesContext context) {
        log.debug("FacesConfigReloader.reload invoked");

        log.debug("Capturing NavigationHandler state.");
        // Captured before anything is cleared: the difference between the cases loaded from XML
        // and the current configurable cases, reapplied after the rebuild.
        NavigationMapUtil.NavigationMapDiff navigationDiff = getDiff(context.getApplication().getNavigationHandler());
        log.trace("NavigationDiff: {}", navigationDiff);

        ApplicationAssociate aa = ApplicationAssociate.getInstance(context.getExternalContext());
        if (!(aa instanceof JrApplicationAssociate)) {
            log.warn("ApplicationAssociate is not instance of {}", JrApplicationAssociate.class.getName());
            return;
        }

        JrApplicationAssociate jrApplicationAssociate = (JrApplicationAssociate) aa;

        ServletContext sc = getServletContext(context);
        if (sc == null) {
            log.trace("ServletContext is null");
            return;
        }

        FacesConfigReloader reloader = jrApplicationAssociate.getFacesConfigReloader();

        // Dirty bean classes are processed on every call, even when no configuration changed and
        // before the reloader null check.
        Object rbm = jrApplicationAssociate.getReinitializableBeanManager();
        if (rbm != null) {
            ((ReinitializableBeanManager) rbm).processDirtyClasses();
        }

        if (reloader == null) {
            log.warn("FacesConfigReloader is null");
            return;
        }

        // The subclass takes over the whole reload path, so none of the steps below run for it.
        if (reloader instanceof FacesConfigReloader2) {
            FacesConfigReloader2.reload(lifecycle, context);
            return;
        }

        if (!reloader.checkUpdate()) {
            log.trace("No updates found");
            return;
        }

        // The instanceof test is also false for a null bean manager.
        if (rbm instanceof ReinitializableBeanManager == false) {
            // bean manager not available yet, nothing to reload
            return;
        }

        ConfigManager cm = ConfigManager.getInstance();
        // Only a reinitializable manager can rebuild in place; any other kind ends the reload with
        // a warning.
        if (!(cm instanceof ReinitalizableConfigManager)) {
            log.warn("ConfigManager '{}' is not reinitializable", MiscUtil.identityToString(cm));
            return;
        }
        ReinitalizableConfigManager rcm = (ReinitalizableConfigManager) cm;
        log.echo("Reloading configuration");

        Application app = jrApplicationAssociate.jrGetApplication();
        if (app != null) {
            if (app instanceof JrApplication) {
                log.debug("Unsubscribing event listeners");
                ((JrApplication) app).unsubscribeEventListeners();
            } else {
                log.info("Application does not allow to unsubscribe listeners");
                log.info("Application class: {}", app.getClass().getName());
            }
        } else {
            log.info("Application is null");
        }

        // Flow flags are reset before the rebuild, so a flow file changed during the rebuild marks
        // them dirty again and is picked up on the next poll.
        MonitorUtil.enter(MONITOR_KEY);

        if (reloader.cdiFlowWatcher != null) {
            reloader.cdiFlowWatcher.reset();
        }

        if (reloader.contextRootFlowListener != null) {
            reloader.contextRootFlowListener.reset();
        }

        try {
            reload(app, lifecycle, context, sc, jrApplicationAssociate, rcm, (ReinitializableBeanManager) rbm);
        } catch (Throwable e) {
            log.error("Reloading of mojarra failed", e);
        } finally {
            MonitorUtil.exit(MONITOR_KEY);
        }

        if (navigationDiff != null) {
            // The navigation handler is fetched again from the application instead of reusing the
            // instance captured before the rebuild.
            applyDiff(context.getApplication().getNavigationHandler(), navigationDiff);
            log.debug("NavigationHandler state restored");
        }
        jrApplicationAssociate.getReloaderEventDispatch().dispatchReloaded();
    }

    private static void applyDiff(NavigationHandler handler, NavigationMapUtil.NavigationMapDiff diff) {
        if (handler instanceof JrNavigationHandler) {
            JrNavigationHandler jrHandler = (JrNavigationHandler) handler;
            // putAll merges the restored cases into the live map, so keys present only in the
            // rebuilt map are kept.
            Map<String, Set<NavigationCase>> restoredMap = diff.applyDiff(jrHandler.getConfigurableNavigationCases());
            jrHandler.getConfigurableNavigationCases().putAll(restoredMap);
        }
    }

    private static NavigationMapUtil.NavigationMapDiff getDiff(NavigationHandler handler) {
        if (!(handler instanceof JrNavigationHandler)) {
            return null;
        }
        JrNavigationHandler jrHandler = (JrNavigationHandler) handler;

        Map<String, Set<NavigationCase>> base = jrHandler.getLoadedFromXmlMap();
        Map<String, Set<NavigationCase>> other = jrHandler.getConfigurableNavigationCases();

        // A null diff makes reload skip the navigation restore.
        if (base == null || other == null) {
            return null;
        }
        return new NavigationMapUtil.NavigationMapDiff(base, other);
    }

    private static void reload(Application app, JrLifecycle lifecycle, FacesContext context, ServletContext sc,
            JrApplicationAssociate jrApplicationAssociate, ReinitalizableConfigManager rcm,
            ReinitializableBeanManager rbm) {
        if (log.isTraceEnabled()) {
            log.trace("Reload on {} and {} with sc {} and cm {}",
                    new Object[]{MiscUtil.identityToString(lifecycle), MiscUtil.identityToString(context),
                    MiscUtil.identityToString(sc), MiscUtil.identityToString(rcm)});
        }
        // All cached state is cleared before reinitialization so the rebuild starts from nothing
        // stale.
        lifecycle.clearState();
        jrApplicationAssociate.clearState(context);
        rbm.clearState();
        RenderKitFactory rkf = (RenderKitFactory) FactoryFinder.getFactory(FactoryFinder.RENDER_KIT_FACTORY);
        if (rkf instanceof JrRenderKitFactory) {
            ((JrRenderKitFactory) rkf).jrClear();
        }
        log.trace("Clear done");
        InitFacesContext ifc = null;
        StopWatch sw = log.createStopWatch("FacesConfigReloader.reinitialize");
        MonitorUtil.enter(RELOAD_KEY);
        try {
            // The init context is made current for the rebuild and released in finally even if
            // reinitialization throws.
            ifc = new InitFacesContext(sc);
            if (ifc instanceof JrInitFacesContext) {
                ((JrInitFacesContext) ifc).setToCurrentInstance();
            }
            // Captured before reinitialize and set back afterwards, so the application keeps the
            // same view handler instance across the rebuild.
            ViewHandler viewHandler = app != null ? app.getViewHandler() : null;

            rcm.reinitialize(sc);

            if (viewHandler != null) {
                log.debug("Resetting old view handler: {}", viewHandler.getClass().getName());
                app.setViewHandler(viewHandler);
            }

            FlowsUtil.reloadFlows(jrApplicationAssociate);
            ResourceContractUtil.reloadResourceContracts(sc);
        } finally {
            if (ifc != null) {
                ifc.release();
            }
            MonitorUtil.exit(RELOAD_KEY);
            if (sw != null) {
                sw.stop();
            }
        }
        log.trace("ConfigManager done");

        BeanTracker bt = rbm.getBeanTracker();

        // Beans are reinitialized only after the configuration is rebuilt and the init context
        // released.
        reinitializeBeans(rbm, context, bt.getAllBeans());
        log.trace("Reinitialize done");
    }

    /**
     * Beans are handled one by one; a failure is logged and the loop carries on with the rest.
     */
    private static void reinitializeBeans(ReinitializableBeanManager rbm, FacesContext context, Map<Object, String> beans) {
        for (Map.Entry<Object, String> entry : beans.entrySet()) {
            String name = entry.getValue();
            Object bean = entry.getKey();
            try {
                rbm.reinitializeBean(name, bean, context);
            } catch (Exception e) {
                log.errorEcho("Could not reinitialize '" + name + "': " + e);
                log.error("Could not reinitialize bean " + MiscUtil.identityToString(bean) + "with name '" + name + "'",
                        e);
            }
        }
    }

    protected static ServletContext getServletContext(FacesContext context) {
        // Non-servlet external contexts are probed by reflection for a public no-argument
        // getServletContext; a missing method throws and is caught, and any non-ServletContext
        // result yields null.
        Object sc = context.getExternalContext().getContext();
        if (sc instanceof ServletContext) {
            return (ServletContext) sc;
        }
        if (sc == null) {
            return null;
        }

        try {
            Method m = sc.getClass().getMethod("getServletContext");
            if (m != null) {
                sc = m.invoke(sc);
            }
            if (sc instanceof ServletContext == false) {
                return null;
            }
            return (ServletContext) sc;
        } catch (Exception e) {
            log.error(e);
            return null;
        }
    }

    public static boolean isReloading() {
        return MonitorUtil.isActive(RELOAD_KEY);
    }

    public static void setServletContext(RebelServletContext servletContext) {
        FacesConfigReloader.servletContext.set(servletContext);
    }

    // Replaces newly found paths with the ones resolved through the rebel servlet context.
    public static void replaceRebelPaths(Set<URL> oldPaths, Set<URL> currentPaths, String prefix, URL url) {
        RebelServletContext sc = servletContext.get();
        // Only URLs in currentPaths but not in oldPaths are processed; without a thread servlet
        // context nothing changes.
        Set<URL> diff = new HashSet<URL>(currentPaths);
        diff.removeAll(oldPaths);
        if (diff.size() == 0 || sc == null) {
            return;
        }
        try {
            String urlString = url.toExternalForm();
            int p = urlString.lastIndexOf(prefix);
            if (p == -1) {
                return;
            }
            // The base is the scanned URL up to the last occurrence of the prefix; a URL without
            // the prefix leaves the paths untouched.
            urlString = urlString.substring(0, p);

            Map<URL, String> map = new HashMap<URL, String>();

            for (URL u : diff) {
                String newPath = u.toExternalForm();
                // E.g. url "file:/app/WEB-INF/classes/META-INF/a.xml" with prefix "META-INF" gives
                // base "file:/app/WEB-INF/classes/", so "file:/app/WEB-INF/classes/META-INF/b.xml"
                // maps to "/META-INF/b.xml".
                String relativePath = "/" + newPath.substring(urlString.length());
                log.trace("Found relative path: {}", relativePath);
                map.put(u, relativePath);
            }

            for (Map.Entry<URL, String> e : map.entrySet()) {
                URL newUrl = sc.getResource(e.getValue());
                // A path is swapped only when the context resolves it to a different URL;
                // unresolved paths keep their original URL.
                if (newUrl != null && !e.getKey().equals(newUrl)) {
                    log.info("Replaced {} with {}", e.getKey(), newUrl);
                    currentPaths.remove(e.getKey());
                    currentPaths.add(newUrl);
                }
            }
        } catch (Exception e) {
            log.error("Error while proccessing '" + url + "'", e);
        }
    }

    /**
     * Results are keyed per class loader by prefix, "&" and suffix, e.g. "META-INF" and
     * ".taglib.xml" give "META-INF&.taglib.xml"; recording the same pair again overwrites the
     * earlier array.
     */
    public static void recordScanResults(ClassLoader cl, String prefix, String suffix, URL[] urls) {
        synchronized (scanResults) {
            Map<String, URL[]> u = scanResults.get(cl);
            if (u == null) {
                u = new HashMap<String, URL[]>();
                scanResults.put(cl, u);
            }
            u.put(prefix + "&" + suffix, urls);
        }
    }

    /**
     * Returns null when the class loader or the prefix and suffix pair was never recorded;
     * otherwise the stored array itself.
     */
    public static URL[] getScanResults(ClassLoader cl, String prefix, String suffix) {
        synchronized (scanResults) {
            Map<String, URL[]> u = scanResults.get(cl);
            if (u != null) {
                return u.get(prefix + "&" + suffix);
            }
            return null;
        }
    }

    public static boolean checkAndLogIfBeanReloadVetoed(Object bean) {
        // A null bean is never vetoed; otherwise its runtime class name is looked up in the
        // plugin's vetoed class set.
        String beanClassName = bean != null ? bean.getClass().getName() : null;
        if (bean != null &&
                MojarraPlugin.VETOED_BEAN_CLASSES.contains(beanClassName)) {
            log.info("Skipping vetoed bean '{}' from reinitialization and rebuilding", beanClassName);
            return true;
        }
        return false;
    }
}
