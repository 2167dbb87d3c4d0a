/*
 * A callback that ReloaderEventDispatch calls through onReloaded once a configuration reload
 * finishes.
 */
package com.sun.faces.application;

public interface JrReloadListener {

    void onReloaded();
}
