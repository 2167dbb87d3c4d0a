/*
 * Javassist processor that rewrites BeanManager as it loads so it implements
 * ReinitializableBeanManager. Each instance gets its own BeanTracker, registered for class reload
 * events, and createAndPush records every bean it creates. processDirtyClasses matches drained
 * class names against each registered builder's class. It registers fresh bean info, preferring
 * the reloaded @ManagedBean annotation when the bean name is unchanged. It then calls
 * reinitializeBean on each tracked instance of those beans; a RuntimeException for one bean is
 * logged, and the loop continues with the rest.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.mgbean.ReinitializableBeanManager;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Makes BeanManager reinitializable: it tracks the beans it creates and rebuilds them on reload. */
public class BeanManagerCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Mojarra");

  /**
   * The generated code lives in BeanManager and cannot reach this processor's private logger, so
   * it builds its own from this source text.
   */
  private static final String JR_LOG = "LoggerFactory.getLogger(\"Mojarra\")";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source use short names such as Set, ManagedBean,
    // FacesContext, BeanTracker, ReloaderFactory and WeakUtil. Each name must resolve when
    // Javassist compiles the strings below.
    cp.importPackage("java.util");
    cp.importPackage("javax.faces.bean");
    cp.importPackage("javax.faces.context");
    cp.importPackage("com.sun.faces.application.annotation");
    cp.importPackage("com.sun.faces.config");
    cp.importPackage("com.sun.faces.mgbean");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // The methods added below supply this interface's members, and reload code reaches them
    // through a cast to the interface.
    ctClass.addInterface(cp.get(ReinitializableBeanManager.class.getName()));
    // The field initializer gives each manager instance its own tracker, created before the
    // constructor code inserted below runs.
    ctClass.addField(CtField.make("private final BeanTracker jrBeanTracker = new BeanTracker();", ctClass));
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      // Only constructors that call super run field initializers. Constructors delegating through
      // this(...) are skipped, so the listener is registered once per instance.
      if (constructors[i].callsSuper()) {
        // Each registration passes the tracker, wrapped by WeakUtil.weakCEL, to the reloader. Its
        // EVENT_RELOADED calls fill the tracker's dirty class names.
        constructors[i].insertAfter("ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(jrBeanTracker));");
      }
    }
    ctClass.addMethod(CtNewMethod.make("public BeanTracker getBeanTracker() { return jrBeanTracker; }", ctClass));

    try {
      // $_ is the bean that createAndPush returned, $1 its name, and $2.getScope() the scope that
      // decides whether track keeps it.
      ctClass.getDeclaredMethod("createAndPush").insertAfter("jrBeanTracker.track($_, $1, $2.getScope());");
    } catch (NotFoundException e) {
      // Without this hook nothing is tracked. processDirtyClasses still re-registers builders but
      // finds no instances to rebuild.
      log.info("Method 'createAndPush' not found, beans are not tracked");
    }

    // The tracker is kept: the beans are rebuilt after the new configuration is in place.
    ctClass.addMethod(CtNewMethod.make("public void clearState() {" +
        "  managedBeans.clear();" +
        "  eagerBeans.clear();" +
        "  configPreprocessed = false;" +
        "}", ctClass));

    // reinitializeBean returns without change in three cases: the reload is vetoed for the bean,
    // the builder is not a ManagedBeanBuilder, or the object is not an instance of the builder's
    // current class. Otherwise it bakes an unbaked builder through preProcessBean and rebuilds the
    // existing object in place with the manager's injection provider.
    ctClass.addMethod(CtNewMethod.make("public void reinitializeBean(String name, Object bean, FacesContext context) {" +
        "  if (FacesConfigReloader.checkAndLogIfBeanReloadVetoed(bean)) return;" +
        "  BeanBuilder builder = getBuilder(name);" +
        "  if (!(builder instanceof ManagedBeanBuilder) || !builder.getBeanClass().isInstance(bean)) return;" +
        "  if (!builder.isBaked()) preProcessBean(name, builder);" +
        "  ((BeanRebuilder) builder).rebuild(bean, injectionProvider, context);" +
        "}", ctClass));

    // Runs on every request, so it returns at once when no class was reloaded. A builder caches
    // what it found in the class when it was baked, so the builders of reloaded classes are
    // registered again and their tracked beans rebuilt. getBeanInfo is private in the class pool
    // (ManagedBeanConfigHandlerCBP opens it when the class loads), hence reflection.
    ctClass.addMethod(CtNewMethod.make("public void processDirtyClasses() {" +
        "  Set dirty = jrBeanTracker.drainDirtyClassNames();" +
        "  if (dirty.isEmpty()) return;" +
        "  List names = new ArrayList();" +
        "  Iterator it = managedBeans.keySet().iterator();" +
        "  while (it.hasNext()) {" +
        "    String name = (String) it.next();" +
        "    if (dirty.contains(getBuilder(name).getManagedBeanInfo().getClassName())) names.add(name);" +
        "  }" +
        "  for (int i = 0; i < names.size(); i++) {" +
        "    String name = (String) names.get(i);" +
        "    BeanBuilder builder = getBuilder(name);" +
        "    ManagedBeanInfo info = builder.getManagedBeanInfo();" +
        "    Class c = builder.getBeanClass();" +
        "    ManagedBean mb = (ManagedBean) c.getAnnotation(ManagedBean.class);" +
        "    if (mb != null) {" +
        "      ManagedBeanInfo annotated = (ManagedBeanInfo) ManagedBeanConfigHandler.class" +
        "          .getMethod(\"getBeanInfo\", new Class[] { Class.class, ManagedBean.class })" +
        "          .invoke(new ManagedBeanConfigHandler(), new Object[] { c, mb });" +
        "      if (name.equals(annotated.getName())) info = annotated;" +
        "    }" +
        "    managedBeans.remove(name);" +
        "    eagerBeans.remove(name);" +
        "    register(info);" +
        "  }" +
        "  FacesContext context = FacesContext.getCurrentInstance();" +
        "  Map beans = jrBeanTracker.getAllBeans();" +
        "  it = beans.keySet().iterator();" +
        "  while (it.hasNext()) {" +
        "    Object bean = it.next();" +
        "    String name = (String) beans.get(bean);" +
        "    if (names.contains(name)) {" +
        "      try {" +
        "        reinitializeBean(name, bean, context);" +
        "      } catch (RuntimeException e) {" +
        "        " + JR_LOG + ".error(\"Could not rebuild bean '\" + name + \"'\", e);" +
        "      }" +
        "    }" +
        "  }" +
        "}", ctClass));
  }
}
