/*
 * Lets reload code tell a lifecycle to drop its held state.
 */
package com.sun.faces.lifecycle;

public interface JrLifecycle {

    void clearState();
}
