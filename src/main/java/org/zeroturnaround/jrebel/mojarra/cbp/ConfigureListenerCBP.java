/*
 * Javassist processor that rewrites ConfigureListener's monitoring hooks.
 * shouldInitConfigMonitoring now always returns true. initConfigMonitoring passes
 * FacesConfigReloader.create a copy of the collected web-resource collection, or an empty list
 * when there is none, and then removes that attribute. contextDestroyed first calls
 * FacesConfigReloader.destroy for the context.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Replaces Mojarra's own configuration monitor with a FacesConfigReloader and destroys it with the context. */
public class ConfigureListenerCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Mojarra");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("com.sun.faces.config");
    try {
      ctClass.getDeclaredMethod("shouldInitConfigMonitoring").setBody("{ return true; }");
      // If this method is missing, the change to shouldInitConfigMonitoring above stays in place
      // and the catch only logs.
      ctClass.getDeclaredMethod("initConfigMonitoring").setBody("{" +
          "  Collection c = (Collection) $1.getAttribute(\"com.sun.faces.webresources\");" +
          "  FacesConfigReloader.create($1, c == null ? new ArrayList() : new ArrayList(c));" +
          "  $1.removeAttribute(\"com.sun.faces.webresources\");" +
          "}");
    } catch (NotFoundException e) {
      log.info("ConfigureListener has no config monitoring: {}", e.getMessage());
    }
    // The destroy hook is added even when the monitoring methods were not found, and it runs
    // before the original body.
    ctClass.getDeclaredMethod("contextDestroyed").insertBefore("FacesConfigReloader.destroy($1.getServletContext());");
  }
}
