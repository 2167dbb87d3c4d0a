/* Stand-in for the host agent SDK (not the real product): only the members this project calls. */
package org.zeroturnaround.javarebel.integration.util;

public class MonitorUtil {
  public static void enter(String key) {
    throw new UnsupportedOperationException("TODO");
  }

  public static void exit(String key) {
    throw new UnsupportedOperationException("TODO");
  }

  public static boolean isActive(String key) {
    throw new UnsupportedOperationException("TODO");
  }
}
