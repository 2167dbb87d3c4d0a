package com.sun.faces.config;

import java.util.Map;
import java.util.Set;

import javax.faces.application.NavigationCase;

/** SHELL: to be written. */
public class NavigationMapUtil {

    public static class NavigationMapDiff {

        public NavigationMapDiff(Map<String, Set<NavigationCase>> base, Map<String, Set<NavigationCase>> other) {
        }

        public Map<String, Set<NavigationCase>> applyDiff(Map<String, Set<NavigationCase>> current) {
            return null;
        }
    }
}
