/*
 * Makes the handler implement JrNavigationHandler. It adds a per-instance map for the cases read
 * from XML, with a getter for it. It also adds getConfigurableNavigationCases, which returns
 * getRootNavigationMap() when the class declares it and getNavigationCases() otherwise.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.config.JrNavigationHandler;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Exposes the root navigation map and a map of the cases read from faces-config.xml. */
public class NavigationHandlerImplCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Mojarra");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    ctClass.addInterface(cp.get(JrNavigationHandler.class.getName()));
    // The map is raw because the source is compiled by Javassist, which does not accept generic
    // type arguments. Each handler instance gets its own map, created at construction.
    ctClass.addField(CtField.make("private final Map jrLoadedFromXml = new HashMap();", ctClass));
    ctClass.addMethod(CtNewMethod.make("public Map getLoadedFromXmlMap() { return jrLoadedFromXml; }", ctClass));

    // Before 2.2 there are no flows, so getNavigationCases() is the root map.
    String rootMap = "getNavigationCases()";
    try {
      // Looks only for a getRootNavigationMap with no parameters declared in this class; when it
      // is found, its call replaces the default expression.
      ctClass.getDeclaredMethod("getRootNavigationMap", new CtClass[0]);
      rootMap = "getRootNavigationMap()";
    } catch (NotFoundException e) {
      log.info("Method 'getRootNavigationMap' not found");
    }
    // The expression is fixed now, at patch time, so the added method calls one method and never
    // checks again at run time.
    ctClass.addMethod(CtNewMethod.make("public Map getConfigurableNavigationCases() { return " + rootMap + "; }", ctClass));
  }
}
