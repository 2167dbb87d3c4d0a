/*
 * Exposes a navigation handler's two case maps, keyed by from-view id, so reload code can compare
 * and refill them.
 */
package com.sun.faces.config;

import java.util.Map;
import java.util.Set;

import javax.faces.application.NavigationCase;

public interface JrNavigationHandler {

    /** The root navigation map, never a flow's view of it. */
    Map<String, Set<NavigationCase>> getConfigurableNavigationCases();

    /** The cases read from faces-config.xml, in sets of their own. */
    Map<String, Set<NavigationCase>> getLoadedFromXmlMap();
}
