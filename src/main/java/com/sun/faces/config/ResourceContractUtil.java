/*
 * Reruns resource library contract discovery after a reload by calling WebConfiguration's declared
 * discovery method through reflection on the context's instance. Before invoking it, the context
 * attribute is reset to an empty map, which discovery may then overwrite. If the method does not
 * exist, the call returns after a debug line. Any failure during invocation is only logged, never
 * thrown.
 */
package com.sun.faces.config;

import com.sun.faces.application.view.FaceletViewHandlingStrategy;

import java.lang.reflect.Method;
import java.util.HashMap;

import javax.servlet.ServletContext;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/** Reruns WebConfiguration's resource library contract discovery after a reload. */
public class ResourceContractUtil {

    private static final Logger log = LoggerFactory.getLogger("Mojarra");

    public static void reloadResourceContracts(ServletContext sc) {
        Method discover;
        try {
            discover = WebConfiguration.class.getDeclaredMethod("discoverResourceLibraryContracts");
        } catch (NoSuchMethodException e) {
            log.debug("WebConfiguration has no resource library contracts");
            return;
        }
        try {
            // Discovery stores nothing when it finds no contracts; this empty map then tells
            // FaceletViewHandlingStrategyCBP that there are none any more.
            sc.setAttribute(FaceletViewHandlingStrategy.RESOURCE_LIBRARY_CONTRACT_DATA_STRUCTURE_KEY, new HashMap<String, Object>());
            // getDeclaredMethod can return a non-public method, and invoke would reject that
            // without setAccessible.
            discover.setAccessible(true);
            discover.invoke(WebConfiguration.getInstance(sc));
        } catch (Exception e) {
            log.error("Could not reload resource library contracts", e);
        }
    }
}
