/*
 * Javassist processor that sets the first argument of every DefaultFaceletCache constructor to 0
 * before the body runs. Any refresh period passed in is therefore ignored.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Forces a refresh period of 0, so the cache is a NoCache (which NoCacheCBP makes check modification times). */
public class DefaultFaceletCacheCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      // Assigning $1 changes the parameter before the original body reads it. Every declared
      // constructor is edited.
      constructors[i].insertBefore("$1 = 0L;");
    }
  }
}
