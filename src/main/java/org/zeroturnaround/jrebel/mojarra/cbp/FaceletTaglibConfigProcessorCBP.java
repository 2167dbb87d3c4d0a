/*
 * Javassist processor that prepends code to process. The code gets or creates the watched-resource
 * collection in servlet context $1 and adds the source URI of each document in the second argument
 * whose scheme is file.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Adds each taglib file on disk to the watched web resources, so META-INF taglibs outside watched directories count too. */
public class FaceletTaglibConfigProcessorCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    // URIs from jars or with other schemes, and documents with no source URI, are skipped. If the
    // snippet created c as a set, a repeated URI is stored only once.
    ctClass.getDeclaredMethod("process").insertBefore("{" + BaseWebConfigResourceProviderCBP.WEB_RESOURCES +
        "  for (int i = 0; i < $2.length; i++) {" +
        "    URI u = $2[i].getSourceURI();" +
        "    if (u != null && \"file\".equals(u.getScheme())) {" +
        "      c.add(u);" +
        "    }" +
        "  }" +
        "}");
  }
}
