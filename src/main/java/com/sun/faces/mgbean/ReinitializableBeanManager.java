/*
 * Lets reload code reset a bean manager and rebuild its tracked beans after class reloads.
 */
package com.sun.faces.mgbean;

import javax.faces.context.FacesContext;

public interface ReinitializableBeanManager {

    void processDirtyClasses();

    void clearState();

    BeanTracker getBeanTracker();

    void reinitializeBean(String name, Object bean, FacesContext context);
}
