/*
 * Inserts a guard at the top of process. The guard reads the NamedEvent annotation from the third
 * argument. When its shortName is non-empty and the registry in the first argument already maps
 * that name to the value in the second argument, process returns at once.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Skips an event already registered under its short name for the same class. Otherwise a rerun
 * marks the short name a duplicate and removes it.
 */
public class NamedEventConfigHandlerCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Mojarra");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      // An empty shortName skips the check, and so does a RuntimeException from getNamedEvent; in
      // both cases the original body runs. The match uses ==, so only the identical object counts
      // as already registered.
      ctClass.getDeclaredMethod("process").insertBefore(
          "String jrShortName = ((javax.faces.event.NamedEvent) $3).shortName();" +
          "if (jrShortName.length() > 0) {" +
          "  try {" +
          "    if ($1.getNamedEvent(jrShortName) == $2) return;" +
          "  } catch (RuntimeException e) {" +
          "  }" +
          "}");
    } catch (NotFoundException e) {
      log.info("Method 'process' not found");
    }
  }
}
