/*
 * Javassist processor that gives ConfigManager a reinitialize(ServletContext) method. That method
 * removes the context from initializedContexts, so it is no longer listed as initialized, and then
 * calls initialize. It also edits initialize so that its releaseFactories call runs only when
 * FacesConfigReloader reports that no reload is in progress.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.config.ReinitalizableConfigManager;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Lets ConfigManager initialize a servlet context again without releasing its live factories. */
public class ConfigManagerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(ReinitalizableConfigManager.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public void reinitialize(javax.servlet.ServletContext sc) {" +
        "  initializedContexts.remove(sc);" +
        "  initialize(sc);" +
        "}", ctClass));
    // A failed initialize releases the factories; during a reload they are the live ones, so keep them.
    ctClass.getDeclaredMethod("initialize").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("releaseFactories")) {
          // Outside a reload the original call runs unchanged with its own arguments; during a
          // reload it is skipped entirely.
          m.replace("if (!com.sun.faces.config.FacesConfigReloader.isReloading()) { $proceed($$); }");
        }
      }
    });
  }
}
