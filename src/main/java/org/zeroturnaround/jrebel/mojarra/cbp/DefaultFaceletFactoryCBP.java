/*
 * Javassist processor that adds JrFaceletFactory to DefaultFaceletFactory. The added setCompiler
 * swaps the compiler, empties the per-contract caches and builds a new default cache through
 * initCache(null). If initCache or cachePerContract is missing, the class is left without
 * setCompiler.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.facelets.impl.JrFaceletFactory;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Lets a reload give the facelet factory the new compiler; cached facelets hold the old one's tags. */
public class DefaultFaceletFactoryCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Mojarra");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      // These lookups only test presence. The added method's source names both members, so it
      // would not compile without them.
      ctClass.getDeclaredMethod("initCache");
      ctClass.getDeclaredField("cachePerContract");
    } catch (NotFoundException e) {
      log.info("A reload keeps the facelet compiler: {}", e.getMessage());
      return;
    }
    ctClass.addInterface(cp.get(JrFaceletFactory.class.getName()));
    // Clearing both caches after the swap makes later facelet lookups go through the new compiler.
    ctClass.addMethod(CtNewMethod.make("public void setCompiler(com.sun.faces.facelets.compiler.Compiler c) {" +
        "  this.compiler = c;" +
        "  cachePerContract.clear();" +
        "  cache = initCache(null);" +
        "}", ctClass));
  }
}
