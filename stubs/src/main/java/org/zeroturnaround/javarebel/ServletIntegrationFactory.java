/* Stand-in for the host agent SDK (not the real product): only the members this project calls. */
package org.zeroturnaround.javarebel;

public class ServletIntegrationFactory {
  public static ServletIntegrationFactory getInstance() {
    throw new UnsupportedOperationException("TODO");
  }

  /** The web link dirs of WEB-INF/classes/rebel.xml, or null without one. */
  public RebelSource[] getRebelSources(RebelServletContext sc) {
    throw new UnsupportedOperationException("TODO");
  }
}
