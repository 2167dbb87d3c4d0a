/*
 * After construction, each instance of the processed class stores itself on the current
 * ApplicationAssociate, but only when that associate is a JrApplicationAssociate; otherwise
 * nothing is stored.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Stores the listener on the current associate, so FlowsUtil can replay it (it adds the XML-defined flows). */
public class PerformDeferredFlowProcessingCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("com.sun.faces.application");
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      // Only constructors that call super get the code. A constructor that delegates through
      // this(...) reaches one of those anyway, so each object is stored once.
      if (constructors[i].callsSuper()) {
        // A null associate fails the instanceof test, so in that case nothing is stored and no
        // exception is thrown.
        constructors[i].insertAfter("{" +
            "  ApplicationAssociate aa = ApplicationAssociate.getCurrentInstance();" +
            "  if (aa instanceof JrApplicationAssociate) ((JrApplicationAssociate) aa).setPerformDeferredFlowProcessing(this);" +
            "}");
      }
    }
  }
}
