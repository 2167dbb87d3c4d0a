/*
 * Declares one operation, setToCurrentInstance, with no implementation here.
 */
package com.sun.faces.application;

public interface JrInitFacesContext {

    void setToCurrentInstance();
}
