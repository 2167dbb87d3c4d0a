/*
 * Javassist processor that rewrites the ByteArrayGuard construction inside init. A new guard is
 * built only when the servlet context holds none under mojarra.reload.ByteArrayGuard, and that
 * guard is then stored there. Later helpers in the same context reuse the stored guard instead of
 * creating their own.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Shares one ByteArrayGuard per servlet context, so client-side state written before a reload still decrypts. */
public class ClientSideStateHelperCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("init").instrument(new ExprEditor() {

      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        // Only this constructor call is replaced; other new expressions in init keep their
        // original code.
        if (e.getClassName().equals("com.sun.faces.renderkit.ByteArrayGuard")) {
          // $proceed($$) is the original constructor call with its original arguments, so the
          // first guard is created exactly as before.
          e.replace("{" +
              "  javax.servlet.ServletContext s = webConfig.getServletContext();" +
              "  Object g = s.getAttribute(\"mojarra.reload.ByteArrayGuard\");" +
              "  if (g == null) {" +
              "    g = $proceed($$);" +
              "    s.setAttribute(\"mojarra.reload.ByteArrayGuard\", g);" +
              "  }" +
              "  $_ = (com.sun.faces.renderkit.ByteArrayGuard) g;" +
              "}");
        }
      }

    });
  }
}
