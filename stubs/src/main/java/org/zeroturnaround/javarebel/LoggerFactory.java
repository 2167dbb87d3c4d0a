/* Stand-in for the host agent SDK (not the real product): only the members this project calls. */
package org.zeroturnaround.javarebel;

public class LoggerFactory {
  public static Logger getLogger(String name) {
    throw new UnsupportedOperationException("TODO");
  }
}
