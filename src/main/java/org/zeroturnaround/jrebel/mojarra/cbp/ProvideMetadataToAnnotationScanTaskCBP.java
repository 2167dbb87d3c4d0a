/*
 * After initializeIvars, adds to uris each document whose source URI uses the file scheme, ends in
 * /META-INF/faces-config.xml and is not marked metadata-complete.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Also hands directory modules (file: .../META-INF/faces-config.xml, not metadata-complete) to the annotation scan. */
public class ProvideMetadataToAnnotationScanTaskCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.net");
    cp.importPackage("com.sun.faces.config");
    // Runs after the original body, so documentInfos and uris are already set. Example:
    // file:/app/lib/META-INF/faces-config.xml without metadata-complete is added, while a jar:
    // URI, or a file marked complete, is not.
    ctClass.getDeclaredMethod("initializeIvars").insertAfter(
        "for (int i = 0; i < documentInfos.length; i++) {" +
        "  URI u = documentInfos[i].getSourceURI();" +
        "  if (\"file\".equals(u.getScheme()) && u.getPath().endsWith(\"/META-INF/faces-config.xml\")" +
        "      && !new FacesConfigInfo(documentInfos[i]).isMetadataComplete()) {" +
        "    uris.add(u);" +
        "  }" +
        "}");
  }
}
