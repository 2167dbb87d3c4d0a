/* Stand-in for the host agent SDK (not the real product): only the members this project calls. */
package org.zeroturnaround.javarebel;

import java.io.File;
import org.zeroturnaround.javarebel.agent.RebelXml;

public class RebelXmlIntegrationFactory {
  public static RebelXmlIntegrationFactory getInstance() {
    return new RebelXmlIntegrationFactory();
  }

  /** The classpath dirs of dir/rebel.xml, or null without one. */
  public RebelSource[] getRebelClassPathSources(File dir) {
    File xml = new File(dir, "rebel.xml");
    return xml.isFile() ? RebelXml.read(xml.toURI().toString(), "classpath") : null;
  }
}
