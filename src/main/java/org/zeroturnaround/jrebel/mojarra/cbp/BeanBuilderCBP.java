/*
 * Makes Mojarra's BeanBuilder implement BeanRebuilder by adding rebuild(bean, injectionProvider,
 * context). The method reruns injectResources and then buildBean on an existing instance. It also
 * calls invokePostConstruct, but only if MojarraPlugin.POSTCONSTRUCT_ENABLED was true when process
 * ran, because the flag is read at instrumentation time.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.mgbean.BeanRebuilder;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.mojarra.MojarraPlugin;

public class BeanBuilderCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("javax.faces.context");
    cp.importPackage("com.sun.faces.spi");

    ctClass.addInterface(cp.get(BeanRebuilder.class.getName()));

    // drop the final modifier so beanInfo can be reassigned
    CtField beanInfoField = ctClass.getDeclaredField("beanInfo");
    beanInfoField.setModifiers(beanInfoField.getModifiers() & ~Modifier.FINAL);
    // Appended to rebuild only when the flag is set; otherwise an empty string is appended.
    String invokePostConstruct = "invokePostConstruct(bean, injectionProvider);";
    ctClass.addMethod(CtNewMethod.make("public void rebuild(Object bean, InjectionProvider injectionProvider, FacesContext context) {" +
        "  injectResources(bean, injectionProvider);" +
        "  buildBean(bean, context);" +
        (MojarraPlugin.POSTCONSTRUCT_ENABLED ? invokePostConstruct : "") +
        "}", ctClass));

  }

}
