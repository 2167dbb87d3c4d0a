/* Stand-in for the host agent SDK (not the real product): only the members this project calls. */
package org.zeroturnaround.javarebel;

import java.io.File;

public class RebelXmlIntegrationFactory {
  public static RebelXmlIntegrationFactory getInstance() {
    throw new UnsupportedOperationException("TODO");
  }

  /** The classpath dirs of dir/rebel.xml, or null without one. */
  public RebelSource[] getRebelClassPathSources(File dir) {
    throw new UnsupportedOperationException("TODO");
  }
}
