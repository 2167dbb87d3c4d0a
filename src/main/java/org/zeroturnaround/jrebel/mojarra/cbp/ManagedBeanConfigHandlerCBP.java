/*
 * Widens getBeanInfo on the processed class to public, so that code outside its package can call
 * it; the method's other modifiers stay as they were.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Makes getBeanInfo public, so a reloaded annotated bean class can be registered again. */
public class ManagedBeanConfigHandlerCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Mojarra");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      CtMethod method = ctClass.getDeclaredMethod("getBeanInfo");
      // Modifier.setPublic clears the private and protected bits and sets public, keeping static,
      // final and the rest.
      method.setModifiers(Modifier.setPublic(method.getModifiers()));
    } catch (NotFoundException e) {
      // The exception is swallowed, so processing goes on and the class is left unchanged.
      log.info("Method 'getBeanInfo' not found");
    }
  }
}
