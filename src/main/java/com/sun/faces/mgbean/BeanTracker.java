package com.sun.faces.mgbean;

import java.util.Map;

import org.zeroturnaround.javarebel.ClassEventListener;

/** SHELL: to be written. */
public class BeanTracker implements ClassEventListener {

    public void onClassEvent(int type, Class<?> klass) {
    }

    public Map<Object, String> getAllBeans() {
        return null;
    }
}
