/* Stand-in for the host agent SDK (not the real product): only the members this project calls. */
package org.zeroturnaround.javarebel;

import java.io.File;

public class ResourceIntegrationFactory {
  public static ResourceIntegrationFactory getInstance() {
    throw new UnsupportedOperationException("TODO");
  }

  public boolean addFileListener(File dir, FileEventListener listener) {
    throw new UnsupportedOperationException("TODO");
  }

  public void removeFileListener(FileEventListener listener) {
    throw new UnsupportedOperationException("TODO");
  }
}
