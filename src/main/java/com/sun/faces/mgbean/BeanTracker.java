/*
 * Collects managed bean instances for later rebuilding without keeping them alive. Each bean is
 * held in a WeakReference subclass that compares by referent identity. References the collector
 * has cleared are purged through a reference queue on the next track call. The tracker also
 * listens for class events and gathers reloaded class names until they are drained. All public
 * methods lock the tracker.
 */
package com.sun.faces.mgbean;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassEventListener;

/** Weakly tracks the longer-lived managed beans by identity and remembers reloaded classes. */
public class BeanTracker implements ClassEventListener {

    /**
     * Maps each bean to its name. The keys are BeanRefs, so lookup goes by referent identity.
     */
    private final Map<BeanRef, String> beans = new HashMap<BeanRef, String>();
    /**
     * Receives each BeanRef after its bean has been collected.
     */
    private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();
    private Set<String> dirtyClassNames = new HashSet<String>();

    /**
     * Request-scoped and none-scoped beans are skipped. Tracking the same object again finds the
     * existing equal BeanRef, so only one entry remains, holding the newer name.
     */
    public synchronized void track(Object bean, String name, String scope) {
        if ("request".equals(scope) || "none".equals(scope)) {
            return;
        }
        // Purging here stops the map from filling with cleared references. Removal works because a
        // cleared BeanRef still equals itself.
        for (Object ref; (ref = queue.poll()) != null;) {
            beans.remove(ref);
        }
        beans.put(new BeanRef(bean, queue), name);
    }

    /** A snapshot: rebuilding beans may track new ones while the caller iterates. */
    public synchronized Map<Object, String> getAllBeans() {
        // IdentityHashMap keeps two beans apart even when their equals() says they match. Entries
        // whose bean has been collected are skipped.
        Map<Object, String> result = new IdentityHashMap<Object, String>();
        for (Map.Entry<BeanRef, String> e : beans.entrySet()) {
            Object bean = e.getKey().get();
            if (bean != null) {
                result.put(bean, e.getValue());
            }
        }
        return result;
    }

    public synchronized void onClassEvent(int type, Class<?> klass) {
        if (type == EVENT_RELOADED) {
            dirtyClassNames.add(klass.getName());
        }
    }

    /** Returns the names of the classes reloaded since the last call, and forgets them. */
    public synchronized Set<String> drainDirtyClassNames() {
        // Returns a shared immutable empty set when nothing was reloaded, so a frequent check
        // allocates nothing.
        if (dirtyClassNames.isEmpty()) {
            return Collections.emptySet();
        }
        // The old set is handed to the caller rather than copied, and the next reload fills a
        // fresh one.
        Set<String> result = dirtyClassNames;
        dirtyClassNames = new HashSet<String>();
        return result;
    }

    private static final class BeanRef extends WeakReference<Object> {

        private final int hash;

        BeanRef(Object bean, ReferenceQueue<Object> queue) {
            super(bean, queue);
            // The hash is fixed at construction because the referent may be cleared later, and the
            // map needs a stable hash to find the entry again.
            hash = System.identityHashCode(bean);
        }

        public int hashCode() {
            return hash;
        }

        public boolean equals(Object o) {
            // The identity check lets a cleared reference, whose get() now returns null, still
            // match itself so it can be removed.
            if (o == this) {
                return true;
            }
            Object bean = get();
            return o instanceof BeanRef && bean != null && bean == ((BeanRef) o).get();
        }
    }
}
