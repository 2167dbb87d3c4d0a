/*
 * Declares one operation, unsubscribeEventListeners, for an application implementation to provide.
 */
package com.sun.faces.application;

public interface JrApplication {

    void unsubscribeEventListeners();
}
