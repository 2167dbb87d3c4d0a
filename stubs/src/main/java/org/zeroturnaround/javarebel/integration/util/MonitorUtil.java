/* Stand-in for the host agent SDK (not the real product): only the members this project calls. */
package org.zeroturnaround.javarebel.integration.util;

import java.util.HashMap;
import java.util.Map;

public class MonitorUtil {
  private static final ThreadLocal<Map<String, Integer>> DEPTH = ThreadLocal.withInitial(HashMap::new);

  public static void enter(String key) {
    DEPTH.get().merge(key, 1, Integer::sum);
  }

  public static void exit(String key) {
    DEPTH.get().merge(key, -1, (a, b) -> a + b == 0 ? null : a + b);
  }

  public static boolean isActive(String key) {
    return DEPTH.get().containsKey(key);
  }
}
