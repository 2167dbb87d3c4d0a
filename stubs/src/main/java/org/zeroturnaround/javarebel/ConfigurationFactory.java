/* Stand-in for the host agent SDK (not the real product): only the members this project calls. */
package org.zeroturnaround.javarebel;

public class ConfigurationFactory {
  private static final Configuration INSTANCE = new Configuration() {
    public String getProperty(String name) { return System.getProperty(name); }
    public boolean getBoolean(String name) { return Boolean.getBoolean(name); }
    public int getCheckInterval() { return Integer.getInteger("rebel.check_interval", 1000); }
  };

  public static Configuration getInstance() {
    return INSTANCE;
  }
}
