/*
 * Adds a step to every constructor of the record: when _lastModified is still 0, it reads the
 * modification time of the facelet's source URL.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Makes a cache record remember its facelet file's modification time (stock code stores 0 when not expiring). */
public class RecordCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      // A RuntimeException leaves the value at 0, which jrIsStale in NoCacheCBP counts as stale,
      // so such a record is recompiled on every get. The 0L test keeps a value that has already
      // been read.
      constructors[i].insertAfter("if (_lastModified == 0L) {" +
          "  try {" +
          "    _lastModified = com.sun.faces.util.Util.getLastModified(_facelet.getSource());" +
          "  } catch (RuntimeException e) {" +
          "  }" +
          "}");
    }
  }
}
