package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.config.ReinitalizableConfigManager;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Lets ConfigManager initialize a servlet context again without releasing its live factories. */
public class ConfigManagerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(ReinitalizableConfigManager.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public void reinitialize(javax.servlet.ServletContext sc) {" +
        "  initializedContexts.remove(sc);" +
        "  initialize(sc);" +
        "}", ctClass));
  }
}
