/* Stand-in for the host agent SDK (not the real product): only the members this project calls. */
package org.zeroturnaround.javarebel.integration.monitor;

import java.io.File;

public class FileMonitorAdapter {
  public void addFile(File file) {
    throw new UnsupportedOperationException("TODO");
  }

  public void addRecursiveDir(File dir) {
    throw new UnsupportedOperationException("TODO");
  }

  /** True when a watched file was added, changed or removed since the last call. */
  public boolean isDirty() {
    throw new UnsupportedOperationException("TODO");
  }
}
