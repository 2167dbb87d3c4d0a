/*
 * Javassist processor that prepends code to calculateResourceLibraryContracts. The code removes
 * the found contract map from the application map, so each reload's result is applied once. If a
 * map was there, contractMappings is rebuilt from it as a ConcurrentHashMap that holds a
 * CopyOnWriteArrayList copy of each value. An empty map, as seeded by ResourceContractUtil, sets
 * contractMappings to null.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Picks up a contract mapping that ResourceContractUtil rediscovered, the way initialize() takes the first one. */
public class FaceletViewHandlingStrategyCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Mojarra");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.util.concurrent");
    try {
      ctClass.getDeclaredMethod("calculateResourceLibraryContracts").insertBefore("{" +
          "  Map jrFound = (Map) $1.getExternalContext().getApplicationMap().remove(RESOURCE_LIBRARY_CONTRACT_DATA_STRUCTURE_KEY);" +
          "  if (jrFound != null) {" +
          "    Map jrMappings = null;" +
          "    if (!jrFound.isEmpty()) {" +
          "      jrMappings = new ConcurrentHashMap();" +
          "      Iterator it = jrFound.entrySet().iterator();" +
          "      while (it.hasNext()) {" +
          "        Map$Entry e = (Map$Entry) it.next();" +
          "        jrMappings.put(e.getKey(), new CopyOnWriteArrayList((Collection) e.getValue()));" +
          "      }" +
          "    }" +
          "    contractMappings = jrMappings;" +
          "  }" +
          "}");
    } catch (NotFoundException e) {
      log.info("FaceletViewHandlingStrategy has no resource library contracts");
    }
  }
}
