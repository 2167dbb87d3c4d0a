/*
 * Makes the factory a JrRenderKitFactory by adding jrClear, which empties its renderKits map and
 * registers a new RenderKitImpl under HTML_BASIC_RENDER_KIT.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.renderkit.JrRenderKitFactory;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Lets the reloader drop all render kits, keeping a fresh HTML_BASIC one. */
public class RenderKitFactoryImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrRenderKitFactory.class.getName()));
    // The kit is added again straight after clear, so after jrClear the factory holds exactly one
    // kit, the new basic one, and any custom kits are gone.
    ctClass.addMethod(CtNewMethod.make("public void jrClear() {" +
        "  renderKits.clear();" +
        "  addRenderKit(javax.faces.render.RenderKitFactory.HTML_BASIC_RENDER_KIT, new com.sun.faces.renderkit.RenderKitImpl());" +
        "}", ctClass));
  }
}
