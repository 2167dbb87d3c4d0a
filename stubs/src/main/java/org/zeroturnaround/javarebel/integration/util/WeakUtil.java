/* Stand-in for the host agent SDK (not the real product): only the members this project calls. */
package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.javarebel.ClassEventListener;

public class WeakUtil {
  /** A listener that holds its target weakly. */
  public static ClassEventListener weakCEL(ClassEventListener target) {
    throw new UnsupportedOperationException("TODO");
  }
}
