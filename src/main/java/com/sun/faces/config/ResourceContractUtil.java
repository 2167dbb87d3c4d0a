package com.sun.faces.config;

import javax.servlet.ServletContext;

/** SHELL: to be written. */
public class ResourceContractUtil {

    public static void reloadResourceContracts(ServletContext sc) {
    }
}
