/* Stand-in for the host agent SDK (not the real product): only the members this project calls. */
package org.zeroturnaround.javarebel;

public class ReloaderFactory {
  public static ReloaderFactory getInstance() {
    throw new UnsupportedOperationException("TODO");
  }

  public void addClassReloadListener(ClassEventListener listener) {
    throw new UnsupportedOperationException("TODO");
  }
}
