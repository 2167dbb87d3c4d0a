/*
 * A class event listener that sets a dirty flag when a reloaded class has a method annotated with
 * javax.faces.flow.builder.FlowDefinition. isDirty and reset let a caller read and clear that
 * flag.
 */
package com.sun.faces.config;

import java.lang.reflect.Method;

import javax.servlet.ServletContext;

import org.zeroturnaround.javarebel.ClassEventListener;

/** Becomes dirty when a reloaded class declares a flow producer (a method annotated FlowDefinition). */
public class CdiFlowWatcher implements ClassEventListener {

    private static final String FLOW_DEFINITION = "javax.faces.flow.builder.FlowDefinition";

    private volatile boolean dirty;

    public CdiFlowWatcher(ServletContext sc) {
    }

    public void onClassEvent(int type, Class<?> klass) {
        // Only reload events are examined, and once the flag is dirty no further class is scanned
        // until reset.
        if (type != EVENT_RELOADED || dirty) {
            return;
        }
        Method[] methods = klass.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            java.lang.annotation.Annotation[] annotations = methods[i].getAnnotations();
            for (int j = 0; j < annotations.length; j++) {
                // The annotation is compared by class name, so the check needs no reference to the
                // annotation class.
                if (annotations[j].annotationType().getName().equals(FLOW_DEFINITION)) {
                    dirty = true;
                    return;
                }
            }
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    public void reset() {
        dirty = false;
    }
}
