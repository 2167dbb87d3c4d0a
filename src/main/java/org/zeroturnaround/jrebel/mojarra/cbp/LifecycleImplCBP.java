/*
 * Makes the processed class implement JrLifecycle and adds clearState, which empties its listeners
 * collection. It also inserts a call to FacesConfigReloader.reload at the start of execute.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.lifecycle.JrLifecycle;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Makes LifecycleImpl a JrLifecycle and runs the configuration reload check at the start of each request. */
public class LifecycleImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrLifecycle.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public void clearState() {" + "  listeners.clear();" + "}", ctClass));
    // insertBefore puts the reload ahead of all of execute's own code, passing this lifecycle and
    // execute's first argument, so a request is handled with any reloaded configuration.
    ctClass.getDeclaredMethod("execute").insertBefore("com.sun.faces.config.FacesConfigReloader.reload(this, $1);");
  }
}
