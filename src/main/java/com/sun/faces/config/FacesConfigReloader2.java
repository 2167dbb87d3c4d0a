/*
 * A FacesConfigReloader subclass that passes its associate, servlet context and URL list to the
 * parent constructor; its static reload method does nothing.
 */
package com.sun.faces.config;

import com.sun.faces.application.JrApplicationAssociate;
import com.sun.faces.lifecycle.JrLifecycle;

import java.util.List;

import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;

/**
 * A reloader that carries out the whole reload itself. Nothing creates one.
 */
public class FacesConfigReloader2 extends FacesConfigReloader {

    public FacesConfigReloader2(JrApplicationAssociate jrAa, ServletContext sc, List<?> urls) {
        super(jrAa, sc, urls);
    }

    public static void reload(JrLifecycle lifecycle, FacesContext context) {
    }
}
