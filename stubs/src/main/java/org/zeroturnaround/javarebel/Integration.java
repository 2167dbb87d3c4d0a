/* Stand-in for the host agent SDK (not the real product): only the members this project calls. */
package org.zeroturnaround.javarebel;

import java.net.URL;

public interface Integration {
  void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor processor);
  void addIntegrationProcessor(ClassLoader cl, String[] classNames, ClassBytecodeProcessor processor);
  void addIntegrationProcessor(String[] classNames, ClassBytecodeProcessor processor);
  /** The classpath dirs of the rebel.xml that the loader sees, or null. */
  URL[] getRebelURLs(ClassLoader cl);
}
