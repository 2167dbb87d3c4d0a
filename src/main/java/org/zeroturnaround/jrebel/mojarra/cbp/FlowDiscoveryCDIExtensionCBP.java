/*
 * Javassist processor that prepends code to findFlowDefiners and adds a jrProducers map keyed by
 * declaring class name, a hash sign, and member name, such as Flows#define. For each member
 * annotated with @FlowDefinition, the code stores the new producer under that key. If an older
 * producer was stored there, it is removed from flowProducers, so only the latest one is kept.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Lists one flow producer per class and method: a second one replaces the first (addFlow throws on duplicates). */
public class FlowDiscoveryCDIExtensionCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Mojarra");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.util");
    cp.importPackage("javax.faces.flow.builder");
    try {
      CtMethod method = ctClass.getDeclaredMethod("findFlowDefiners");
      // The method lookup above runs first, so a missing findFlowDefiners leaves the class without
      // this field. The map belongs to each extension instance.
      ctClass.addField(CtField.make("private final Map jrProducers = new HashMap();", ctClass));
      // Only members carrying @FlowDefinition are recorded; any other member goes on to the
      // original body untouched.
      method.insertBefore("{" +
          "  if ($1.getAnnotatedMember().isAnnotationPresent(FlowDefinition.class)) {" +
          "    Member m = $1.getAnnotatedMember().getJavaMember();" +
          "    Object old = jrProducers.put(m.getDeclaringClass().getName() + \"#\" + m.getName(), $1.getProducer());" +
          "    if (old != null) flowProducers.remove(old);" +
          "  }" +
          "}");
    } catch (NotFoundException e) {
      log.info("FlowDiscoveryCDIExtension has no findFlowDefiners");
    }
  }
}
