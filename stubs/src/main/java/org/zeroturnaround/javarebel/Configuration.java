/* Stand-in for the host agent SDK (not the real product): only the members this project calls. */
package org.zeroturnaround.javarebel;

public interface Configuration {
  String getProperty(String name);
  boolean getBoolean(String name);
  int getCheckInterval();
}
