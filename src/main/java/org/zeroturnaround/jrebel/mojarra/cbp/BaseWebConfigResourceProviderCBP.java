/*
 * Javassist processor that appends code to the end of getResources. After the original body
 * returns, its result ($_) is added to the collection kept under the com.sun.faces.webresources
 * attribute of servlet context $1. A LinkedHashSet is stored there first if the attribute is
 * missing. The shared WEB_RESOURCES snippet is also prepended by FaceletTaglibConfigProcessorCBP.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Adds the files named by context parameters (CONFIG_FILES, FACELETS_LIBRARIES) to the watched web resources. */
public class BaseWebConfigResourceProviderCBP extends JavassistClassBytecodeProcessor {

  /** Javassist source (java.util imported): c is the watched-URI collection of servlet context $1, created if absent. */
  static final String WEB_RESOURCES =
      "  Collection c = (Collection) $1.getAttribute(\"com.sun.faces.webresources\");" +
      "  if (c == null) {" +
      "    c = new LinkedHashSet();" +
      "    $1.setAttribute(\"com.sun.faces.webresources\", c);" +
      "  }";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the injected source name Collection and LinkedHashSet without their package.
    cp.importPackage("java.util");
    // WebFacesConfigResourceProvider later replaces the attribute with a superset of these; the
    // taglib provider runs after that, so its files are added to the collection ConfigureListener reads.
    ctClass.getDeclaredMethod("getResources").insertAfter("{" + WEB_RESOURCES + "  c.addAll($_);" + "}");
  }
}
