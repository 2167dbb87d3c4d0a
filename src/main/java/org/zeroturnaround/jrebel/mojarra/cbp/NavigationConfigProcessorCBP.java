/*
 * Rewrites addNavigationCasesForRule so that each addNavigationCase call inside it still runs and
 * is then followed by NavigationMapUtil.recordXmlCase, which gets the same first argument. Other
 * calls in the method are left alone, and a class without the method is unchanged.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.config.NavigationMapUtil;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Records each navigation case read from XML in the handler's loaded-from-XML map too. */
public class NavigationConfigProcessorCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Mojarra");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      // instrument walks the method body and hands every method call expression in it to edit.
      ctClass.getDeclaredMethod("addNavigationCasesForRule").instrument(new ExprEditor() {

        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          // Every XML case goes through ApplicationAssociate.addNavigationCase.
          if (m.getMethodName().equals("addNavigationCase")) {
            // $proceed($$) makes the original call with all its original arguments, and the braces
            // turn the two statements into one replacement block. Matching is by name only, so
            // every overload called addNavigationCase is rewritten.
            m.replace("{ $proceed($$); " + NavigationMapUtil.class.getName() + ".recordXmlCase($1); }");
          }
        }
      });
    } catch (NotFoundException e) {
      // The exception is caught, so the class still loads, unchanged.
      log.info("Method 'addNavigationCasesForRule' not found");
    }
  }
}
