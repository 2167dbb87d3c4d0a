/*
 * Lets a config manager run initialization again for one servlet context.
 */
package com.sun.faces.config;

import javax.servlet.ServletContext;

public interface ReinitalizableConfigManager {

    void reinitialize(ServletContext sc);
}
