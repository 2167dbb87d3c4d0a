/*
 * Replaces the facelet cache's get and containsKey with a ConcurrentHashMap of records keyed by
 * URL. get returns the stored record unless jrIsStale finds the file changed; in that case it
 * compiles a new record through the factory, stores it and returns it. containsKey reports whether
 * a fresh record is stored. jrIsStale compares the file's current modification time with the one
 * kept in the record.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Keeps compiled facelets and recompiles one only when its file's modification time changed. */
public class NoCacheCBP extends JavassistClassBytecodeProcessor {

  /**
   * Binary name of the nested record class, with $ as the separator, used for casts and as a
   * parameter type in the generated source.
   */
  private static final String RECORD = "com.sun.faces.facelets.impl.DefaultFaceletCache$Record";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtClass url = cp.get("java.net.URL");
    // A ConcurrentHashMap, so that concurrent get calls on different URLs can read and store
    // records without outside locking.
    ctClass.addField(CtField.make("private final java.util.Map jrRecords = new java.util.concurrent.ConcurrentHashMap();", ctClass));
    // An unknown or unreadable modification time counts as changed, as in the stock NoCache.
    ctClass.addMethod(CtNewMethod.make("private static boolean jrIsStale(java.net.URL url, " + RECORD + " r) {" +
        "  if (r == null || r.getLastModified() <= 0L) return true;" +
        "  try {" +
        "    return com.sun.faces.util.Util.getLastModified(url) != r.getLastModified();" +
        "  } catch (RuntimeException e) {" +
        "    return true;" +
        "  }" +
        "}", ctClass));
    // Example: a record stored with lastModified 1000 is returned while the file still reports
    // 1000. Once the file reports 2000, the facelet is compiled again and the new record replaces
    // the old one. A failure in newInstance reaches the caller wrapped in ExecutionException, and
    // nothing is stored.
    ctClass.getDeclaredMethod("get", new CtClass[] { url }).setBody("{" +
        "  " + RECORD + " r = (" + RECORD + ") jrRecords.get($1);" +
        "  if (!jrIsStale($1, r)) return r;" +
        "  org.zeroturnaround.javarebel.LoggerFactory.getLogger(\"Mojarra\").debug(\"Compiling facelet {}\", $1);" +
        "  try {" +
        "    r = (" + RECORD + ") getFactory().newInstance($1);" +
        "  } catch (Exception e) {" +
        "    throw new java.util.concurrent.ExecutionException(e);" +
        "  }" +
        "  jrRecords.put($1, r);" +
        "  return r;" +
        "}");
    // True only when a record is stored, its time is positive and it still equals the file's time;
    // a missing URL gives false.
    ctClass.getDeclaredMethod("containsKey", new CtClass[] { url }).setBody(
        "{ return !jrIsStale($1, (" + RECORD + ") jrRecords.get($1)); }");
  }
}
