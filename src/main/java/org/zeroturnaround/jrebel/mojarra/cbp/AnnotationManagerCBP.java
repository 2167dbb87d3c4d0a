/*
 * Javassist processor that edits AnnotationManager as it loads, putting a cache.clear() call at
 * the start of applyConfigAnnotations. If either the field or the method is absent, the class is
 * left unchanged and only an info line is logged.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Empties the per-class handler cache before each configuration run, so reloaded annotations count. */
public class AnnotationManagerCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Mojarra");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      // This lookup only tests that the field exists. Without the field, the inserted
      // cache.clear() would not compile, so a NotFoundException skips the edit.
      ctClass.getDeclaredField("cache");
      ctClass.getDeclaredMethod("applyConfigAnnotations").insertBefore("cache.clear();");
    } catch (NotFoundException e) {
      log.info("AnnotationManager has no 'cache' or 'applyConfigAnnotations'");
    }
  }
}
