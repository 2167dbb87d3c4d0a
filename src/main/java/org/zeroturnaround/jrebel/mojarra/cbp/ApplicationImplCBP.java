/*
 * Instruments Mojarra's ApplicationImpl in two independent steps. First,
 * publishEvent(FacesContext, Class, Class, Object) is copied to __publishEvent, and its body is
 * replaced with a wrapper that delegates to the copy. Second, if the class declares getListeners,
 * it implements JrApplication through an added unsubscribeEventListeners that empties the listener
 * sets for a fixed list of system event types. Without getListeners the class is treated as JSF
 * 1.2 and receives only the first change.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.application.JrApplication;
import com.sun.faces.config.FacesConfigReloader;

import javax.faces.context.FacesContext;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ApplicationImplCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Mojarra");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("javax.faces.application");
    cp.importPackage("javax.faces.event");
    cp.importPackage("javax.faces.context");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // The presence of this class in the pool decides whether PreRenderComponentEvent listeners are
    // left in place.
    boolean isIceFaces4 = cp.getOrNull("org.icefaces.impl.application.CoalescingPortletResource") != null;

    try {
      CtMethod method = ctClass.getDeclaredMethod("publishEvent", cp.get(new String[] { FacesContext.class.getName(), Class.class.getName(), Class.class.getName(),
          Object.class.getName() }));
      // The copy keeps the original body under a new name, so the replacement body can delegate to
      // it with $$, meaning all original arguments.
      CtMethod copyMethod = CtNewMethod.copy(method, "__" + method.getName(), ctClass, null);
      ctClass.addMethod(copyMethod);

      String JR_LOGGER = "LoggerFactory.getLogger(\"Mojarra\")";
      // While FacesConfigReloader.isReloading() is true, a NullPointerException from the original
      // is logged at debug level and suppressed. Outside a reload it propagates unchanged.
      method.setBody("{" +
        "  if (" + FacesConfigReloader.class.getName() + ".isReloading()) {" +
        "    try {" +
        "      return " + copyMethod.getName() + "($$);" +
        "    } catch (NullPointerException e){" +
        "      " + JR_LOGGER + ".debug(\"Some problem publishing event, in context: '\" + MiscUtil.identityToString(FacesContext.getCurrentInstance()) + \"': \" + e.getMessage(), e);" +
        "    }" +
        "  } else {" +
        "    return " + copyMethod.getName() + "($$);" +
        "  }" +
        "}");
    } catch (NotFoundException e) {
      log.info("Method 'publishEvent' not found");
    }

    String methodName = "getListeners";
    try {
      // A presence probe that decides whether the class has listener support and whether the rest
      // of process runs.
      ctClass.getDeclaredMethod(methodName);
    } catch (NotFoundException e) {
      log.info("Method '{}' not found, apparently JSF version is 1.2", methodName);
      return;
    }

    ctClass.addInterface(cp.get(JrApplication.class.getName()));
    // The single local listeners is declared once and reused by every fragment below.
    ctClass.addMethod(CtNewMethod.make("public void unsubscribeEventListeners() { " +
        " Set listeners;" +
          
        clearListenersOfType(cp, "javax.faces.event.PostAddToViewEvent") +
        clearListenersOfType(cp, "javax.faces.event.PostConstructViewMapEvent") +
        clearListenersOfType(cp, "javax.faces.event.PostRestoreStateEvent") +
        clearListenersOfType(cp, "javax.faces.event.PostValidateEvent") +

        clearListenersOfType(cp, "javax.faces.event.PreDestroyViewMapEvent") +
        clearListenersOfType(cp, "javax.faces.event.PreRemoveFromViewEvent") +
        (isIceFaces4 ? "" : clearListenersOfType(cp, "javax.faces.event.PreRenderComponentEvent")) + // ICEfaces 4
        clearListenersOfType(cp, "javax.faces.event.PreRenderViewEvent") +
        clearListenersOfType(cp, "javax.faces.event.PreValidateEvent") +

        clearListenersOfType(cp, "javax.faces.event.PreDestroyApplicationEvent") +
        clearListenersOfType(cp, "javax.faces.event.PostConstructApplicationEvent") +
        clearListenersOfType(cp, "javax.faces.event.ExceptionQueuedEvent") +
        "}" ,
      ctClass));
  }

  /**
   * Returns source that clears the listeners for an event class twice: once for the null source
   * class and once for the Application.class source, each guarded against a null set. If the event
   * class is not in the pool, it returns "", so the generated method still compiles and that type
   * is simply skipped.
   */
  private String clearListenersOfType(ClassPool cp, String name) {
    try {
      cp.get(name); // will fail quickly if not found
      return "  listeners = getListeners(" + name + ".class, null);" +
        "  if (listeners != null) {" +
        "    listeners.clear();" +
        "  }" +
        "  listeners = getListeners(" + name + ".class, Application.class);" +
        "  if (listeners != null) {" +
        "    listeners.clear();" +
        "  }";
    } catch (NotFoundException e) {
      return "";
    }
  }

}
