/* Stand-in for the host agent SDK (not the real product): only the members this project calls. */
package org.zeroturnaround.javarebel;

public class IntegrationFactory {
  public static Integration getInstance() {
    throw new UnsupportedOperationException("TODO");
  }
}
