/* Stand-in for the host agent SDK (not the real product): only the members this project calls. */
package org.zeroturnaround.javarebel;

public class ConfigurationFactory {
  public static Configuration getInstance() {
    throw new UnsupportedOperationException("TODO");
  }
}
