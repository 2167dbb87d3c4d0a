/* Stand-in for the host agent SDK (not the real product): only the members this project calls. */
package org.zeroturnaround.javarebel;

import java.io.File;

public interface RebelSource {
  File getDir();
  boolean acceptPath(String path);
}
