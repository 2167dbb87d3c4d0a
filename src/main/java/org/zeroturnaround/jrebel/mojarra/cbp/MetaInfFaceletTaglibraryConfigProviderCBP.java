/*
 * Wraps getResources so that, while it runs, FacesConfigReloader holds the servlet context passed
 * as its first argument, if that argument is a RebelServletContext. After the call it holds null
 * again, whether the method returned or threw.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Makes the servlet context known to the taglib classpath search, so ClasspathCBP can swap in the paths it resolves. */
public class MetaInfFaceletTaglibraryConfigProviderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("com.sun.faces.config");
    cp.importPackage("org.zeroturnaround.javarebel");
    CtMethod method = ctClass.getDeclaredMethod("getResources");
    // An argument of any other type stores nothing, so a search started through a plain servlet
    // context leaves the path swap inactive.
    method.insertBefore("if ($1 instanceof RebelServletContext) FacesConfigReloader.setServletContext((RebelServletContext) $1);");
    // Cleared in a finally, so a pooled thread does not rewrite later searches.
    method.insertAfter("FacesConfigReloader.setServletContext(null);", true);
  }
}
