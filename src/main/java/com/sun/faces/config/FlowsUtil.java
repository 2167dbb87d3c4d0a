package com.sun.faces.config;

import com.sun.faces.application.JrApplicationAssociate;

/** SHELL: to be written. */
public class FlowsUtil {

    public static boolean isFlowsSupported() {
        return false;
    }

    public static boolean isAnnotatedFlowsSupported() {
        return false;
    }

    public static void reloadFlows(JrApplicationAssociate associate) {
    }
}
