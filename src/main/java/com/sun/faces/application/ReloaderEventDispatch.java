package com.sun.faces.application;

/** SHELL: to be written. */
public class ReloaderEventDispatch {

    public void register(JrReloadListener listener) {
    }

    public void dispatchReloaded() {
    }
}
