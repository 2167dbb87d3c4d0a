/*
 * Gives reload code a way to clear a render kit factory.
 */
package com.sun.faces.renderkit;

public interface JrRenderKitFactory {

    void jrClear();
}
