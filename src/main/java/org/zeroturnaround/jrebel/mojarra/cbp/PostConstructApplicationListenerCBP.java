/*
 * Adds a step to each constructor that calls super. The step stores the new listener on its
 * enclosing instance when that instance is a JrApplicationAssociate.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Stores the listener on its associate, so FlowsUtil can replay it (it loads the Java-defined flows). */
public class PostConstructApplicationListenerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("com.sun.faces.application");
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      if (constructors[i].callsSuper()) {
        // this$0 is the field holding the enclosing outer instance. Running after the constructor
        // body means it is set by then, and the instanceof test skips other associate types.
        constructors[i].insertAfter("if (this$0 instanceof JrApplicationAssociate) ((JrApplicationAssociate) this$0).setPostConstructApplicationListener(this);");
      }
    }
  }
}
