/*
 * Rebuilds an existing bean instance with an injection provider and context.
 */
package com.sun.faces.mgbean;

import com.sun.faces.spi.InjectionProvider;

import javax.faces.context.FacesContext;

public interface BeanRebuilder {

    void rebuild(Object bean, InjectionProvider injectionProvider, FacesContext context);
}
