/*
 * Checks that a NavigationMapDiff, built from the XML-loaded navigation map and the live map, can
 * later restore onto a reloaded map the cases that were added at run time. Cases that the XML no
 * longer defines must not come back.
 */
package com.sun.faces.config;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.faces.application.NavigationCase;

import org.junit.Test;

public class NavigationMapUtilTest {

    @Test
    public void runtimeCasesComeBackAndRemovedXmlCasesDoNot() {
        NavigationCase kept = nc("/a.xhtml", "next"), removed = nc("/a.xhtml", "old"), runtime = nc("/a.xhtml", "rt");
        NavigationCase runtimeElsewhere = nc("/b.xhtml", "rt"), readdedByFile = nc("/b.xhtml", "again");

        Map<String, Set<NavigationCase>> xml = map("/a.xhtml", kept, removed);
        Map<String, Set<NavigationCase>> live = map("/a.xhtml", kept, removed, runtime);
        live.put("/b.xhtml", set(runtimeElsewhere, readdedByFile));
        // The diff is taken before the live map changes. Clearing /a.xhtml afterwards checks that
        // the diff does not rely on the live sets staying intact.
        NavigationMapUtil.NavigationMapDiff diff = new NavigationMapUtil.NavigationMapDiff(xml, live);
        live.get("/a.xhtml").clear();

        Map<String, Set<NavigationCase>> afterReload = map("/a.xhtml", kept);
        afterReload.put("/b.xhtml", set(readdedByFile));
        // afterReload holds what the new XML defines: kept for /a.xhtml and readdedByFile for
        // /b.xhtml.
        Map<String, Set<NavigationCase>> restored = diff.applyDiff(afterReload);

        // The result for /a.xhtml holds only the runtime case: removed came from XML and is
        // dropped, and kept is already in the reloaded map.
        assertEquals(set(runtime), restored.get("/a.xhtml"));
        // readdedByFile was never in xml, yet it is not restored, because the reloaded map already
        // contains it.
        assertEquals(set(runtimeElsewhere), restored.get("/b.xhtml"));
    }

    private static NavigationCase nc(String from, String outcome) {
        // Builds a case from a view id and an outcome that targets /outcome.xhtml, for example
        // nc("/a.xhtml", "next") goes to /next.xhtml. Cases built from the same values are
        // expected to compare equal in the sets.
        return new NavigationCase(from, null, outcome, null, "/" + outcome + ".xhtml", null, false, false);
    }

    private static Set<NavigationCase> set(NavigationCase... cases) {
        return new LinkedHashSet<NavigationCase>(Arrays.asList(cases));
    }

    private static Map<String, Set<NavigationCase>> map(String key, NavigationCase... cases) {
        // Copied into a HashMap because the test adds keys afterwards and the singleton map is
        // immutable.
        return new HashMap<String, Set<NavigationCase>>(Collections.singletonMap(key, set(cases)));
    }
}
