package org.zeroturnaround.jrebel.mojarra.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Adds each taglib file on disk to the watched web resources, so META-INF taglibs outside watched directories count too. */
public class FaceletTaglibConfigProcessorCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    ctClass.getDeclaredMethod("process").insertBefore("{" +
        "  Collection c = (Collection) $1.getAttribute(\"com.sun.faces.webresources\");" +
        "  if (c == null) {" +
        "    c = new LinkedHashSet();" +
        "    $1.setAttribute(\"com.sun.faces.webresources\", c);" +
        "  }" +
        "  for (int i = 0; i < $2.length; i++) {" +
        "    URI u = $2[i].getSourceURI();" +
        "    if (u != null && \"file\".equals(u.getScheme())) {" +
        "      c.add(u);" +
        "    }" +
        "  }" +
        "}");
  }
}
