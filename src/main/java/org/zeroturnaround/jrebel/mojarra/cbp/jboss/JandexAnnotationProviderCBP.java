/*
 * Patches a class's getAnnotatedClasses method so annotation scanning goes through a JRebel
 * scanner and its result is cached. Processing stops early when annotation scanning is off in the
 * plugin, or when the class already has the jrScanner field. Otherwise three fields are added.
 * Constructors that call super create the scanner. The method body is replaced with a synchronized
 * rescan that runs at most once per check interval and keeps the last map in between.
 */
package org.zeroturnaround.jrebel.mojarra.cbp.jboss;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.mojarra.MojarraPlugin;

public class JandexAnnotationProviderCBP extends JavassistClassBytecodeProcessor {

  /**
   * Read once when this processor class loads and spliced into the generated source as a literal,
   * so later config changes do not reach already patched classes.
   */
  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws Exception {
    if (!MojarraPlugin.ANNOTATION_SCAN) {
      return;
    }
    // An existing jrScanner field means the class was already processed; returning avoids adding
    // the same fields a second time.
    try {
      clazz.getDeclaredField("jrScanner");
      return;
    } catch (Exception e) {
      // Go on with patching using Javassist
    }
    // These imports let the source strings below use short class names when Javassist compiles
    // them.
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("com.sun.faces.config");
    pool.importPackage("java.util.Set");
    pool.importPackage("java.util.Map");
    pool.importPackage("java.util.HashSet");
    // Looked up before any field is added, so a missing method fails the patch before the class is
    // changed.
    CtMethod method = clazz.getDeclaredMethod("getAnnotatedClasses");
    clazz.addField(CtField.make("private JrJavaClassScanningAnnotationScanner jrScanner;", clazz));
    clazz.addField(CtField.make("private Map jrLastResult;", clazz));
    clazz.addField(CtField.make("private long jrLastScan;", clazz));
    CtConstructor[] cs = clazz.getDeclaredConstructors();
    for (int i = 0; i < cs.length; i++) {
      CtConstructor c = cs[i];
      // Constructors that delegate to this(...) are skipped, so the scanner is set up once per
      // instance.
      if (c.callsSuper()) {
        c.insertAfter("jrScanner = new JavaClassScanningAnnotationScanner(super.sc);");
      }
    }
    // $1 is the original method's first argument. With an interval of 3000 ms, a call 2000 ms
    // after jrLastScan returns the cached map. A failed scan is logged and falls back to the
    // existing annotations field.
    method.setBody(
        "{" +
        "  try {" +
        "    synchronized (this) {" +
        "      if (jrLastResult == null || System.currentTimeMillis() > jrLastScan + " + CHECK_INTERVAL + ") {" +
        "        JrClassFile classFile = jrScanner.getNewClassFile();" +
        "        Set classList = new HashSet();" +
        "        JrDirScanner.findClasses(super.sc, $1, classList, classFile);" +
        "        JrDirScanner.findClassesInJrebelDirs(super.sc, classList, classFile);" +
        "        JrDirScanner.findClassesFromContext(super.sc, classList, classFile);" +
        "        jrLastResult = jrScanner.processClassList(classList);" +
        "        jrLastScan = System.currentTimeMillis();" +
        "      }" +
        "    }" +
        "    return jrLastResult;" +
        "  } catch (Exception e) {" +
        "    LoggerFactory.getLogger(\"JBoss-JSF\").error(\"JRebel custom annotation scanning failed.\", e);" +
        "  }" +
        "  return this.annotations;" +
        "}");
  }
}
