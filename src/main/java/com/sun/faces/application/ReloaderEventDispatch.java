/*
 * Holds listeners through weak references, so registering does not keep them alive, and calls each
 * live one when dispatchReloaded runs.
 */
package com.sun.faces.application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Tells weakly held listeners that a configuration reload finished. */
public class ReloaderEventDispatch {

    private final List<WeakReference<JrReloadListener>> listeners = new ArrayList<WeakReference<JrReloadListener>>();

    public synchronized void register(JrReloadListener listener) {
        listeners.add(new WeakReference<JrReloadListener>(listener));
    }

    public void dispatchReloaded() {
        // Live listeners are copied under the lock and called after it is released, so a listener
        // may register again from onReloaded; cleared references are dropped here.
        List<JrReloadListener> live = new ArrayList<JrReloadListener>();
        synchronized (this) {
            for (Iterator<WeakReference<JrReloadListener>> it = listeners.iterator(); it.hasNext();) {
                JrReloadListener l = it.next().get();
                if (l == null) {
                    it.remove();
                } else {
                    live.add(l);
                }
            }
        }
        for (JrReloadListener l : live) {
            l.onReloaded();
        }
    }
}
