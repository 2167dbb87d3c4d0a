/*
 * Helps carry runtime-added navigation cases across a reload. recordXmlCase files each case read
 * from XML into the handler's loaded-from-XML map, grouped by from-view id. NavigationMapDiff
 * snapshots the cases found in one map but not in another. Later, applyDiff returns those snapshot
 * cases that a fresh map still lacks. Neither the base map nor the compared map is ever modified.
 */
package com.sun.faces.config;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.faces.FactoryFinder;
import javax.faces.application.ApplicationFactory;
import javax.faces.application.NavigationCase;
import javax.faces.application.NavigationHandler;

/** Keeps the navigation cases added at runtime across a configuration reload. */
public class NavigationMapUtil {

    /** Records a case read from faces-config.xml in the loaded-from-XML map of the configured handler. */
    public static void recordXmlCase(NavigationCase navigationCase) {
        // The handler is looked up through the application factory on every call. If the handler
        // is not a JrNavigationHandler, nothing is recorded.
        ApplicationFactory factory = (ApplicationFactory) FactoryFinder.getFactory(FactoryFinder.APPLICATION_FACTORY);
        NavigationHandler handler = factory.getApplication().getNavigationHandler();
        if (handler instanceof JrNavigationHandler) {
            Map<String, Set<NavigationCase>> xmlMap = ((JrNavigationHandler) handler).getLoadedFromXmlMap();
            Set<NavigationCase> cases = xmlMap.get(navigationCase.getFromViewId());
            if (cases == null) {
                // LinkedHashSet keeps the cases in the order they were read and ignores a case
                // equal to one already stored.
                cases = new LinkedHashSet<NavigationCase>();
                xmlMap.put(navigationCase.getFromViewId(), cases);
            }
            cases.add(navigationCase);
        }
    }

    /**
     * Holds, per from-view key, the cases that are present in other but absent from base. They are
     * computed once, in the constructor.
     */
    public static class NavigationMapDiff {

        private final Map<String, Set<NavigationCase>> added = new HashMap<String, Set<NavigationCase>>();

        /**
         * For example, base {/a: [x]} and other {/a: [x, y], /b: [z]} give added {/a: [y], /b:
         * [z]}. A key whose cases are all in base gets no entry, because its set is created only
         * on the first new case.
         */
        public NavigationMapDiff(Map<String, Set<NavigationCase>> base, Map<String, Set<NavigationCase>> other) {
            try {
                for (Map.Entry<String, Set<NavigationCase>> e : other.entrySet()) {
                    Set<NavigationCase> baseCases = base.get(e.getKey());
                    Set<NavigationCase> cases = null;
                    for (NavigationCase c : e.getValue()) {
                        if (baseCases == null || !baseCases.contains(c)) {
                            if (cases == null) {
                                cases = new LinkedHashSet<NavigationCase>();
                                added.put(e.getKey(), cases);
                            }
                            cases.add(c);
                        }
                    }
                }
            } catch (ConcurrentModificationException e) {
                // The root map is a plain HashMap that another request changed meanwhile.
                added.clear();
            }
        }

        /**
         * For example, added {/a: [y], /b: [z]} against current {/a: [y]} returns {/b: [z]}. Each
         * result set is a new copy, and keys left empty are dropped, so an empty result means
         * there is nothing to add back.
         */
        public Map<String, Set<NavigationCase>> applyDiff(Map<String, Set<NavigationCase>> current) {
            Map<String, Set<NavigationCase>> result = new HashMap<String, Set<NavigationCase>>();
            for (Map.Entry<String, Set<NavigationCase>> e : added.entrySet()) {
                Set<NavigationCase> cases = new LinkedHashSet<NavigationCase>(e.getValue());
                Set<NavigationCase> currentCases = current.get(e.getKey());
                if (currentCases != null) {
                    cases.removeAll(currentCases);
                }
                if (!cases.isEmpty()) {
                    result.put(e.getKey(), cases);
                }
            }
            return result;
        }

        public String toString() {
            return "NavigationMapDiff" + added;
        }
    }
}
