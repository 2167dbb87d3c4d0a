/* Stand-in for the host agent SDK (not the real product): only the members this project calls. */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;

import org.zeroturnaround.javarebel.ClassEventListener;

public class WeakUtil {
  /** A listener that holds its target weakly. */
  public static ClassEventListener weakCEL(ClassEventListener target) {
    WeakReference<ClassEventListener> ref = new WeakReference<>(target);
    return (type, klass) -> {
      ClassEventListener l = ref.get();
      if (l != null) l.onClassEvent(type, klass);
    };
  }
}
