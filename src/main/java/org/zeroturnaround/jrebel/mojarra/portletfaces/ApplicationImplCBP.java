/*
 * Makes the patched class a reload listener whose onReloaded callback sets wrapHandlerAtRuntime to
 * true. Each instance registers itself with the current application associate's reloader event
 * dispatch.
 */
package org.zeroturnaround.jrebel.mojarra.portletfaces;

import com.sun.faces.application.JrReloadListener;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ApplicationImplCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool pool, final ClassLoader loader, final CtClass clazz) throws Exception {
    pool.importPackage("com.sun.faces.application");
    pool.importPackage("com.sun.faces.config");

    // The added interface and method let the dispatcher call onReloaded on this instance.
    clazz.addInterface(pool.get(JrReloadListener.class.getName()));
    clazz.addMethod(CtMethod.make(
            "public void onReloaded() {" +
            "  wrapHandlerAtRuntime = true;" +
            "}", clazz));

    for (CtConstructor constructor : clazz.getConstructors()) {
      // Only constructors that call super register, so an instance built through this(...)
      // chaining registers once. The cast expects the current associate to be a
      // JrApplicationAssociate.
      if (constructor.callsSuper()) {
        constructor.insertAfter(
                "JrApplicationAssociate associate = " +
                "  (JrApplicationAssociate) ApplicationAssociate.getCurrentInstance();" +
                "associate.getReloaderEventDispatch().register(this);");
      }
    }
  }
}
