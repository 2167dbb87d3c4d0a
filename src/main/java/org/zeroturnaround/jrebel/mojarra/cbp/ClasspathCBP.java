/*
 * Javassist processor that edits the four-argument Classpath.search. Each call it makes to
 * searchJar, searchDir or searchFromURL is wrapped so that the set all is copied before the call.
 * FacesConfigReloader.replaceRebelPaths then receives the before and after contents together with
 * prefix and url. After search returns, recordScanResults receives its first three arguments and
 * its result.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Lets the reloader replace newly found classpath URLs and record each search's result. */
public class ClasspathCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Mojarra");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("com.sun.faces.config");
    CtMethod[] methods = ctClass.getDeclaredMethods("search");
    for (int i = 0; i < methods.length; i++) {
      CtMethod method = methods[i];
      // Older versions have only the three-argument search.
      if (method.getParameterTypes().length != 4) {
        continue;
      }
      method.instrument(new ExprEditor() {

        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          String name = m.getMethodName();
          if (name.equals("searchJar") || name.equals("searchDir") || name.equals("searchFromURL")) {
            // $proceed($$) runs the original call with its own arguments. Copying all first lets
            // the reloader tell which entries that one call added.
            m.replace("{" +
                "  Set jrBefore = new HashSet(all);" +
                "  $_ = $proceed($$);" +
                "  FacesConfigReloader.replaceRebelPaths(jrBefore, all, prefix, url);" +
                "}");
          }
        }
      });
      // $_ is search's return value, so the results are recorded only after a normal return.
      method.insertAfter("FacesConfigReloader.recordScanResults($1, $2, $3, $_);");
      // The loop stops after editing the first matching overload. The log line below is reached
      // only when no overload has four parameters.
      return;
    }
    log.info("Classpath has no four-argument search");
  }
}
