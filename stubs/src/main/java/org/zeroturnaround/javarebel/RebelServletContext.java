/* Stand-in for the host agent SDK (not the real product): only the members this project calls. */
package org.zeroturnaround.javarebel;

import java.net.MalformedURLException;
import java.net.URL;

/** The agent adds this to the class that directly implements javax.servlet.ServletContext. */
public interface RebelServletContext {
  URL getResource(String path) throws MalformedURLException;
  String getRealPath(String path);
}
