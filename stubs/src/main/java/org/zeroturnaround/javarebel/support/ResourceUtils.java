/* Stand-in for the host agent SDK (not the real product): only the members this project calls. */
package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.net.URL;

import org.zeroturnaround.javarebel.RebelServletContext;

public class ResourceUtils {
  public static File getFile(URL url) {
    throw new UnsupportedOperationException("TODO");
  }

  public static File getFile(URL url, RebelServletContext sc) {
    throw new UnsupportedOperationException("TODO");
  }

  public static boolean isJarURL(URL url) {
    throw new UnsupportedOperationException("TODO");
  }

  public static boolean isFileURL(URL url) {
    throw new UnsupportedOperationException("TODO");
  }

  public static URL extractJarFileURL(URL url) {
    throw new UnsupportedOperationException("TODO");
  }
}
