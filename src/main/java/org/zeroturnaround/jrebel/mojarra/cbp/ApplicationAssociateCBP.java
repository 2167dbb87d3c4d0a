/*
 * Instruments Mojarra's ApplicationAssociate so it implements JrApplicationAssociate and exposes
 * its state to reload code. It adds a reloader field with getter and setter, a per-instance
 * ReloaderEventDispatch, two untyped holder slots, and jrGetApplication, which returns the app
 * field. The central addition is a generated clearState(FacesContext). Its body is assembled from
 * source fragments chosen by probing which fields and methods the loaded class declares, so one
 * processor handles both JSF 1.2 and 2.x layouts. getReinitializableBeanManager is always added,
 * and returns null when getBeanManager is absent or its result is not a
 * ReinitializableBeanManager.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.application.JrApplicationAssociate;
import com.sun.faces.config.FacesConfigReloader;
import com.sun.faces.facelets.impl.JrFaceletFactory;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ApplicationAssociateCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Mojarra");

  /**
   * A logger expression embedded in generated source, so injected code logs to the same category
   * without adding a field to the target.
   */
  private static final String JR_LOG = "LoggerFactory.getLogger(\"Mojarra\")";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("javax.faces");
    cp.importPackage("javax.faces.flow");
    cp.importPackage("javax.faces.application");
    cp.importPackage("javax.faces.context");
    cp.importPackage("com.sun.faces.application");
    cp.importPackage("com.sun.faces.config");
    cp.importPackage("com.sun.faces.mgbean");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    ctClass.addInterface(cp.get(JrApplicationAssociate.class.getName()));
    
    implementEventDispatch(ctClass);

    // Holds null until setFacesConfigReloader is called.
    ctClass.addField(new CtField(cp.get(FacesConfigReloader.class.getName()), "reloader", ctClass));
    ctClass.addMethod(CtNewMethod.make("public FacesConfigReloader getFacesConfigReloader() {" + "  return reloader;" + "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void setFacesConfigReloader(FacesConfigReloader fr) {" + "  reloader = fr;" + "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public Application jrGetApplication() {" + "  return app;" + "}", ctClass));

    boolean isJsf2 = isJsf2(ctClass);
    boolean hasRequestServicedField = hasRequestServicedField(ctClass);
    boolean hasResponseRenderedField = hasResponseRenderedField(ctClass);
    
    // If no probe matches, the body stays empty and clearState does nothing.
    String methodBody = "";

    // Each flag is reset only when the class declares it, because naming an absent field would
    // make clearState fail to compile.
    if (hasRequestServicedField) methodBody += "requestServiced = false;";
    if (hasResponseRenderedField) methodBody += "responseRendered = false;";

    String fieldName = "managedBeanFactoriesMap";
    try {
      // A presence test only. caseListMap and wildcardMatchList are cleared only in classes that
      // declare managedBeanFactoriesMap.
      ctClass.getDeclaredField(fieldName);
      methodBody += "managedBeanFactoriesMap.clear(); ";
      methodBody += "caseListMap.clear(); ";
      methodBody += "wildcardMatchList.clear(); ";
    } catch (NotFoundException e) {
      log.info("Field '{}' not found", fieldName);
    }

    // The "if" opened here is closed by the block's last string, so the appends must stay in this
    // order. The compiler is rebuilt only while the Facelet view handler is enabled.
    if (isJsf2) {
      // navigationMapField supplies the map name. The webConfig local declared here is read again
      // by the createCompiler call appended next.
      methodBody += "  " + navigationMapField(ctClass) + ".clear();" +
        "  WebConfiguration webConfig = WebConfiguration.getInstance(context.getExternalContext());" +
        "  if (!(webConfig.isOptionEnabled(WebConfiguration$BooleanWebContextInitParameter.DisableFaceletJSFViewHandler))) {";
      // The arity picks between the (application map, webConfig) overload and the webConfig-only
      // overload. If createCompiler is absent, NotFoundException escapes process because nothing
      // here catches it.
      if (ctClass.getDeclaredMethod("createCompiler").getParameterTypes().length == 2) {
        methodBody += "    this.compiler = createCompiler(FacesContext.getCurrentInstance().getExternalContext().getApplicationMap(), webConfig);";
      } else {
        methodBody += "    this.compiler = createCompiler(webConfig);";
      }

      // The rebuilt compiler is handed to the facelet factory only when that factory is a
      // JrFaceletFactory.
      methodBody += "    if (this.faceletFactory instanceof " + JrFaceletFactory.class.getName() + ") {" +
          "      (( " + JrFaceletFactory.class.getName() + ")this.faceletFactory).setCompiler(this.compiler);" +
          "    }" +
          "  }";
    }

    // Recreates the flow handler from the factory, using clearState's context parameter.
    if (hasFlows(ctClass)) {
      methodBody += "FlowHandlerFactory flowHandlerFactory = " +
          "  (FlowHandlerFactory)" +
          "   FactoryFinder.getFactory(FactoryFinder.FLOW_HANDLER_FACTORY);" +
          "setFlowHandler(flowHandlerFactory.createFlowHandler(context));";
    }

    // The fragments above refer to the parameter by the name context, so it must keep that name.
    ctClass.addMethod(CtNewMethod.make("public void clearState(FacesContext context) {" + methodBody + "}", ctClass));

    try {
      // A presence probe. The generated method calls getBeanManager only when it exists.
      ctClass.getDeclaredMethod("getBeanManager");
      ctClass.addMethod(CtNewMethod.make(
          "public Object getReinitializableBeanManager() {" +
          "  BeanManager bm = getBeanManager();" +
          "  if (bm instanceof ReinitializableBeanManager) {" +
          "    return bm;" +
          "  }" +
          JR_LOG + ".warn(\"BeanManager '{}' is not reinitializable\", MiscUtil.identityToString(bm));" +
          "  return null;" +
          "}", ctClass));
    } catch (NotFoundException e) {
      // The fallback keeps the interface method present in classes without getBeanManager.
      ctClass.addMethod(CtNewMethod.make("public Object getReinitializableBeanManager() {" +
          "  return null;" +
          "}", ctClass));
    }
    implementPerformDeferredFlowProcessing(ctClass);
    implementPostConstructApplicationListener(ctClass);
  }

  private void implementEventDispatch(CtClass ctClass) throws CannotCompileException {
    // A final field, so each instance creates its dispatch object once, at construction.
    ctClass.addField(CtField.make("private final ReloaderEventDispatch jrDispatch = new ReloaderEventDispatch();", ctClass));
    ctClass.addMethod(CtMethod.make("public ReloaderEventDispatch getReloaderEventDispatch() {" + "  return jrDispatch;" + "}", ctClass));
  }

  /**
   * Prefers navigationMap and falls back to caseListMap. If neither exists, NotFoundException
   * propagates out of process.
   */
  private String navigationMapField(CtClass ctClass) throws NotFoundException {
    try {
      return ctClass.getDeclaredField("navigationMap").getName();
    } catch (NotFoundException e) {
      return ctClass.getDeclaredField("caseListMap").getName();
    }
  }

  /**
   * A presence probe whose result decides whether clearState resets responseRendered.
   */
  private boolean hasResponseRenderedField(CtClass ctClass) {
    String fieldName = "responseRendered";
    try {
      ctClass.getDeclaredField(fieldName);
      return true;
    } catch (NotFoundException e) {
      log.debug("ApplicationAssociate does not have '{}' field", fieldName);
      return false;
    }
  }

  /**
   * A presence probe whose result decides whether clearState resets requestServiced.
   */
  private boolean hasRequestServicedField(CtClass ctClass) {
    String fieldName = "requestServiced";
    try {
      ctClass.getDeclaredField(fieldName);
      return true;
    } catch (NotFoundException e) {
      log.debug("ApplicationAssociate does not have '{}' field", fieldName);
      return false;
    }
  }

  /**
   * Flow support is detected by the presence of setFlowHandler, which the flow fragment calls.
   */
  private boolean hasFlows(CtClass ctClass) {
    try {
      ctClass.getDeclaredMethod("setFlowHandler");
      return true;
    } catch (NotFoundException e) {
      log.trace("setFlowHandler not found");
      return false;
    }
  }

  /**
   * The presence of the compiler field is taken to mean JSF 2.0 or newer, which enables the
   * compiler and navigation fragments.
   */
  private boolean isJsf2(CtClass ctClass) {
    String fieldName = "compiler";
    try {
      ctClass.getDeclaredField(fieldName);
      log.info("Field '{}' is present so JSF version is 2.0 or newer", fieldName);
      return true;
    } catch (NotFoundException e) {
      log.info("Field '{}' is not present so JSF version is 1.2", fieldName);
      return false;
    }
  }

  /**
   * An untyped slot with a getter and setter. Nothing in this processor reads or writes it.
   */
  private void implementPostConstructApplicationListener(CtClass ctClass) throws CannotCompileException {
    ctClass.addField(CtField.make("private Object _postConstructApplicationListener;", ctClass));
    ctClass.addMethod(CtMethod.make("public Object getPostConstructApplicationListener() {" +
        "  return _postConstructApplicationListener;" +
        "}", ctClass));
    ctClass.addMethod(CtMethod.make("public void setPostConstructApplicationListener(Object o) {" +
        "  this._postConstructApplicationListener = o;" +
        "}", ctClass));
  }

  /**
   * Another untyped slot with a getter and setter, also unused within this processor.
   */
  private void implementPerformDeferredFlowProcessing(CtClass ctClass) throws CannotCompileException {
    ctClass.addField(CtField.make("private Object _performDeferredFlowProcessing;", ctClass));
    ctClass.addMethod(CtMethod.make("public Object getPerformDeferredFlowProcessing() {" +
        "  return _performDeferredFlowProcessing;" +
        "}", ctClass));
    ctClass.addMethod(CtMethod.make("public void setPerformDeferredFlowProcessing(Object o) {" +
        "  this._performDeferredFlowProcessing = o;" +
        "}", ctClass));
  }
}
