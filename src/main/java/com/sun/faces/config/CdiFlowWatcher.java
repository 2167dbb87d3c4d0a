package com.sun.faces.config;

import javax.servlet.ServletContext;

import org.zeroturnaround.javarebel.ClassEventListener;

/** SHELL: to be written. */
public class CdiFlowWatcher implements ClassEventListener {

    public CdiFlowWatcher(ServletContext sc) {
    }

    public void onClassEvent(int type, Class<?> klass) {
    }

    public boolean isDirty() {
        return false;
    }

    public void reset() {
    }
}
