package org.zeroturnaround.jrebel.mojarra.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Adds the files named by context parameters (CONFIG_FILES, FACELETS_LIBRARIES) to the watched web resources. */
public class BaseWebConfigResourceProviderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    // WebFacesConfigResourceProvider later replaces the attribute with a superset of these; the
    // taglib provider runs after that, so its files are added to the collection ConfigureListener reads.
    ctClass.getDeclaredMethod("getResources").insertAfter("{" +
        "  Collection c = (Collection) $1.getAttribute(\"com.sun.faces.webresources\");" +
        "  if (c == null) {" +
        "    c = new LinkedHashSet();" +
        "    $1.setAttribute(\"com.sun.faces.webresources\", c);" +
        "  }" +
        "  c.addAll($_);" +
        "}");
  }
}
