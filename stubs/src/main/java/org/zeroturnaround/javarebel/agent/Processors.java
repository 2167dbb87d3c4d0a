/* Stand-in for the host agent (not the real product). */
package org.zeroturnaround.javarebel.agent;

import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import org.zeroturnaround.javarebel.*;

/** The registered processors by class name; they apply in any loader. */
public final class Processors implements Integration {
  public static final Integration INSTANCE = new Processors();
  private static final Map<String, List<ClassBytecodeProcessor>> BY_NAME = new ConcurrentHashMap<>();

  /** Runs the processors of the class in order of registration; the given array when there is none. */
  public static byte[] apply(ClassLoader cl, String className, byte[] bytes) {
    for (ClassBytecodeProcessor p : BY_NAME.getOrDefault(className, Collections.emptyList())) {
      bytes = p.process(cl, className, bytes);
    }
    return bytes;
  }

  public static Set<String> classNames() {
    return BY_NAME.keySet();
  }

  /**
   * The loader argument is ignored, unlike the real SDK, where this overload limits the processor
   * to classes defined by that loader.
   */
  public void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor processor) {
    BY_NAME.computeIfAbsent(className, k -> new CopyOnWriteArrayList<>()).add(processor);
  }

  public void addIntegrationProcessor(ClassLoader cl, String[] classNames, ClassBytecodeProcessor processor) {
    addIntegrationProcessor(classNames, processor);
  }

  public void addIntegrationProcessor(String[] classNames, ClassBytecodeProcessor processor) {
    for (String name : classNames) addIntegrationProcessor(null, name, processor);
  }

  public URL[] getRebelURLs(ClassLoader cl) {
    URL xml = cl.getResource("rebel.xml");
    RebelSource[] dirs = RebelXml.read(xml == null ? null : xml.toString(), "classpath");
    URL[] urls = dirs == null ? null : new URL[dirs.length];
    try {
      for (int i = 0; urls != null && i < urls.length; i++) urls[i] = dirs[i].getDir().toURI().toURL();
    } catch (MalformedURLException e) {
      throw new IllegalStateException(e);
    }
    return urls;
  }
}
