/* Stand-in for the host agent SDK (not the real product): only the members this project calls. */
package org.zeroturnaround.javarebel;

import java.io.File;
import org.zeroturnaround.javarebel.agent.RebelXml;

public class ServletIntegrationFactory {
  public static ServletIntegrationFactory getInstance() {
    return new ServletIntegrationFactory();
  }

  /** The web link dirs of WEB-INF/classes/rebel.xml, or null without one. */
  public RebelSource[] getRebelSources(RebelServletContext sc) {
    String path = sc.getRealPath("/WEB-INF/classes/rebel.xml");
    return path == null || !new File(path).isFile() ? null : RebelXml.read(new File(path).toURI().toString(), "link");
  }
}
