/*
 * Javassist processor that appends a check to DefaultFacelet constructors. When refreshPeriod is
 * zero or negative, the check sets it to MojarraPlugin.REFRESH_PERIOD_SEC converted to
 * milliseconds.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.mojarra.MojarraPlugin;

/** Gives every facelet a positive refresh period, so a restored view drops components an edited page no longer builds. */
public class DefaultFaceletCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      // Only constructors that call super are edited. The milliseconds are computed once, while
      // the class is processed, and baked in as a long literal; a value of 2 becomes 2000L.
      if (constructors[i].callsSuper()) {
        constructors[i].insertAfter("if (refreshPeriod <= 0) refreshPeriod = " + (MojarraPlugin.REFRESH_PERIOD_SEC.longValue() * 1000) + "L;");
      }
    }
  }
}
