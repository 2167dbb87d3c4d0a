/* Stand-in for the host agent SDK (not the real product): only the members this project calls. */
package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.agent.Agent;

public class ReloaderFactory {
  public static ReloaderFactory getInstance() {
    return new ReloaderFactory();
  }

  /** The agent fires EVENT_RELOADED on the listener after each successful redefinition. */
  public void addClassReloadListener(ClassEventListener listener) {
    Agent.RELOAD_LISTENERS.add(listener);
  }
}
