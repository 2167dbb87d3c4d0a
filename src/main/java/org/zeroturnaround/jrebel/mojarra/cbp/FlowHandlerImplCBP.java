/*
 * Patches getCurrentFlow so that, once the original method has found a flow, the same flow is
 * looked up again by its defining document id and flow id. The method then returns that lookup's
 * result instead. A null current flow, or a lookup that returns null, leaves the original result.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Returns the current definition of the flow a user is in, so an edited flow applies to users already inside it. */
public class FlowHandlerImplCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Mojarra");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the inserted source name Flow without its package.
    cp.importPackage("javax.faces.flow");
    try {
      // $_ is the method's return value, and $1 is passed through as getFlow's first argument; the
      // null check on $_ comes first because its id getters are called on it.
      ctClass.getDeclaredMethod("getCurrentFlow").insertAfter("if ($_ != null) {" +
          "  Flow jrFlow = getFlow($1, $_.getDefiningDocumentId(), $_.getId());" +
          "  if (jrFlow != null) $_ = jrFlow;" +
          "}");
    } catch (NotFoundException e) {
      // The exception is caught, so a class without the method still loads, unchanged.
      log.info("FlowHandlerImpl has no getCurrentFlow");
    }
  }
}
