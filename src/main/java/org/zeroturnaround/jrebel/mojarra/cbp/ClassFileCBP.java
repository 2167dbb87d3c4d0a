/*
 * Javassist processor that only adds the JrClassFile interface. No method is added, so it relies
 * on the class already having a matching containsAnnotation(ReadableByteChannel).
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.config.JrClassFile;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Makes the annotation scanner's ClassFile a JrClassFile, so JrDirScanner can use it. */
public class ClassFileCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrClassFile.class.getName()));
  }
}
