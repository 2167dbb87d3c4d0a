/*
 * After the WebConfiguration constructor that takes a ServletContext finishes, puts Development
 * into contextParameters for the project stage parameter, unless isSet reports that the
 * application already configured it.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Turns on development mode: the project stage defaults to Development unless the application sets it. */
public class WebConfigurationCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Mojarra");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The $ separates the nested class in the name; the enum constant is written into the inserted
    // source as it stands.
    String stage = "com.sun.faces.config.WebConfiguration$WebContextInitParameter.JavaxFacesProjectStage";
    try {
      // Only the one-argument ServletContext constructor is patched. cp.get also throws
      // NotFoundException when the servlet class cannot be found, and the catch below handles that
      // case too.
      ctClass.getDeclaredConstructor(new CtClass[] { cp.get("javax.servlet.ServletContext") }).insertAfter(
          "if (!isSet(" + stage + ")) {" +
          "  contextParameters.put(" + stage + ", \"Development\");" +
          "}");
    } catch (NotFoundException e) {
      // The class is left unchanged, and the message names whatever was not found.
      log.info("WebConfiguration project stage not patched: {}", e.getMessage());
    }
  }
}
