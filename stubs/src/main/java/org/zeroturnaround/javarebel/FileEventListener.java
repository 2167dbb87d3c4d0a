/* Stand-in for the host agent SDK (not the real product): only the members this project calls. */
package org.zeroturnaround.javarebel;

import java.io.File;

public interface FileEventListener {
  boolean isRecursive();
  void onFileAdd(File file);
  void onFileChange(File file);
  void onFileRemove(File file);
  void onFileDirty(File file);
  void onFailure();
}
