/*
 * Adds a boolean field and a guard at the start of afterBeanDiscovery, so the method body runs
 * only on the first call for a given extension instance. Later calls on that instance return at
 * once.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Runs a CDI extension's afterBeanDiscovery once per instance; a second run would register its context twice. */
public class SingleAfterBeanDiscoveryCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Mojarra");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      CtMethod method = ctClass.getDeclaredMethod("afterBeanDiscovery");
      // The field is added only after the method lookup succeeds, so a class without
      // afterBeanDiscovery gets no field and no guard.
      ctClass.addField(CtField.make("private boolean jrAfterBeanDiscoveryDone;", ctClass));
      // The flag is set before the original body runs, so a body that throws on its first call is
      // not run again.
      method.insertBefore("{" +
          "  if (jrAfterBeanDiscoveryDone) return;" +
          "  jrAfterBeanDiscoveryDone = true;" +
          "}");
    } catch (NotFoundException e) {
      // Logs the class name and leaves the class unchanged instead of failing.
      log.info("{} has no afterBeanDiscovery", ctClass.getName());
    }
  }
}
