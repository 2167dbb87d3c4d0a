/*
 * Rewrites a Mojarra annotation-scanning class with Javassist as it loads. If the class is
 * JavaClassScanningAnnotationScanner, it gains the JrJavaClassScanningAnnotationScanner interface
 * and two public methods: one forwards to the inherited processClassList, the other creates a
 * nested ClassFile. When MojarraPlugin.ANNOTATION_SCAN is off, processing stops there. Otherwise
 * processClasspath is extended to call JrDirScanner.findClasses, its matches calls are filtered,
 * and processWebInfClasses is extended to call JrDirScanner.findClassesInJrebelDirs. A missing
 * method ends the remaining steps and is logged only at debug level.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.config.JrClassFile;
import com.sun.faces.config.JrDirScanner;
import com.sun.faces.config.JrJavaClassScanningAnnotationScanner;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.mojarra.MojarraPlugin;

public class AnnotationScannerCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Mojarra");

  private static final String JR_LOG = "LoggerFactory.getLogger(\"Mojarra\")";

  /**
   * Used only in the debug message that names the JSF version this processor targets.
   */
  private String jsfVersion;

  public AnnotationScannerCBP(String jsfVersion) {
    this.jsfVersion = jsfVersion;
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the short names in the compiled source strings below resolve, such as Map,
    // Set, URL, File, JarURLConnection, ConfigurationFactory and ResourceUtils.
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("com.sun.faces.config");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");

    // Held in a variable and reassigned before the second lookup, so the catch block logs
    // whichever method was not found.
    String methodName = "processClasspath";
    if (ctClass.getSimpleName().equals("JavaClassScanningAnnotationScanner")) {
      ctClass.addInterface(cp.get(JrJavaClassScanningAnnotationScanner.class.getName()));
      // Public bridge to the inherited processClassList, so callers holding the interface type can
      // reach it.
      ctClass.addMethod(CtNewMethod.make("public Map processClassList(Set set) {   return super.processClassList(set); }", ctClass));

      // Returns a fresh instance of the scanner's nested ClassFile, typed as the JrClassFile that
      // JrDirScanner accepts.
      ctClass.addMethod(CtNewMethod.make("public JrClassFile getNewClassFile() {  return (JrClassFile)new JavaClassScanningAnnotationScanner$ClassFile();}", ctClass));
    }

    // The interface and bridge methods above are added whether or not annotation scanning is
    // enabled.
    if (!MojarraPlugin.ANNOTATION_SCAN) {
      return;
    }
    try {
      CtMethod method = ctClass.getDeclaredMethod(methodName);
      // insertAfter code runs when processClasspath returns normally. $1 and $2 are its first two
      // arguments, and sc and classFileScanner are read from the instance.
      method.insertAfter(JrDirScanner.class.getName() + ".findClasses(this.sc, $1, $2, (" + JrClassFile.class.getName() + ")classFileScanner);");

      method.instrument(new ExprEditor() {

        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          // Wraps every matches call in processClasspath, and treats the receiver $0 as a Matcher.
          // Example: if group(1) is "file:/a/x.jar" and group(0) continues with '_' right after
          // that prefix, the match is rejected and a warning is logged. When
          // rebel.enable_test_hacks is set, the jar URL is opened instead and a match that
          // resolves to a directory is rejected.
          if (m.getMethodName().equals("matches")) {
            m.replace(
                "boolean result = $proceed($$);" +
                  "if (result) {" +
                  "  String jarPath = $0.group(1);" +
                  "  String fullUri = $0.group(0);" +
                  "  if (jarPath.length() < fullUri.length() && fullUri.charAt(jarPath.length()) == '_') {" +
                  JR_LOG + ".warn(\"Jar \" + jarPath + \" is not a JAR file, ignoring it\");" +
                  "    result = false;" +
                  "  } else if (ConfigurationFactory.getInstance().getBoolean(\"rebel.enable_test_hacks\")) {" +
                  "    if (!jarPath.startsWith(\"jar:\")) {" +
                  "      jarPath = \"jar:\" + jarPath;" +
                  "    }" +
                  "    URL u = new URL(jarPath + \"!/\");" +
                  "    JarURLConnection uc = (JarURLConnection) u.openConnection();" +
                  "    URL jarFileUrl = ResourceUtils.extractJarFileURL(uc.getJarFileURL());" +
                  "    File jarFile = ResourceUtils.getFile(jarFileUrl);" +
                  "    if (jarFile.isDirectory()) result = false;" +
                  "  }" +
                  "}" +
                  "$_ = result;");
          }
        }

      });

      // Updated before the lookup, so a failure here is logged under this name. By then the
      // processClasspath changes are already applied.
      methodName = "processWebInfClasses";
      // Selects the processWebInfClasses overload that takes (ServletContext, Set).
      CtClass[] params = cp.get(new String[] { "javax.servlet.ServletContext", "java.util.Set" });

      method = ctClass.getDeclaredMethod(methodName, params);
      // After a normal return, scans the plugin's extra directories using the same ServletContext,
      // Set and classFileScanner.
      method.insertAfter(JrDirScanner.class.getName() + ".findClassesInJrebelDirs($1, $2, (" + JrClassFile.class.getName() + ")classFileScanner);");

    } catch (NotFoundException e) {
      log.debug("Method '{}' was not found, looks like it is not JSF {}", methodName, jsfVersion);
    }
  }

}
