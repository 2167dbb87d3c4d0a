/*
 * Adds the JrInitFacesContext interface to the processed class and implements its
 * setToCurrentInstance method. That method calls the class's own setCurrentInstance with this.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.application.JrInitFacesContext;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Lets the reloader make an InitFacesContext the current FacesContext of a request thread. */
public class InitFacesContextCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrInitFacesContext.class.getName()));
    // The body calls setCurrentInstance unqualified, so that method must be reachable from inside
    // the processed class, or compiling the added method fails.
    ctClass.addMethod(CtNewMethod.make("public void setToCurrentInstance() {" + "  setCurrentInstance(this);" + "}", ctClass));
  }
}
