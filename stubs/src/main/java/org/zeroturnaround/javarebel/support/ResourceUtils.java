/* Stand-in for the host agent SDK (not the real product): only the members this project calls. */
package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.net.*;
import org.zeroturnaround.javarebel.RebelServletContext;

public class ResourceUtils {
  /** The file of a file: URL, or the jar file of a jar: URL. */
  public static File getFile(URL url) {
    try {
      return new File(extractJarFileURL(url).toURI());
    } catch (URISyntaxException e) {
      return new File(extractJarFileURL(url).getPath());
    }
  }

  public static File getFile(URL url, RebelServletContext sc) {
    return getFile(url);
  }

  public static boolean isJarURL(URL url) {
    return "jar".equals(url.getProtocol()) || isFileURL(url) && url.getPath().endsWith(".jar");
  }

  public static boolean isFileURL(URL url) {
    return "file".equals(url.getProtocol());
  }

  public static URL extractJarFileURL(URL url) {
    try {
      return "jar".equals(url.getProtocol()) ? new URL(url.getPath().substring(0, url.getPath().indexOf("!/"))) : url;
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException(url.toString(), e);
    }
  }
}
