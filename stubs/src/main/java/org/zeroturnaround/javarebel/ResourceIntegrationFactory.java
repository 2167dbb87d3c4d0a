/* Stand-in for the host agent SDK (not the real product): only the members this project calls. */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import org.zeroturnaround.javarebel.agent.Agent;

public class ResourceIntegrationFactory {
  private static final Set<FileEventListener> LISTENERS = ConcurrentHashMap.newKeySet();

  public static ResourceIntegrationFactory getInstance() {
    return new ResourceIntegrationFactory();
  }

  /** Polls dir at the check interval on a daemon thread and reports added, changed and removed files. */
  public boolean addFileListener(File dir, FileEventListener listener) {
    LISTENERS.add(listener);
    Thread t = new Thread(() -> {
      Map<File, Long> old = Agent.snapshot(dir, listener.isRecursive(), new HashMap<>());
      while (LISTENERS.contains(listener)) {
        try {
          Thread.sleep(ConfigurationFactory.getInstance().getCheckInterval());
          Map<File, Long> now = Agent.snapshot(dir, listener.isRecursive(), new HashMap<>());
          for (Map.Entry<File, Long> e : now.entrySet()) {
            Long before = old.remove(e.getKey());
            if (before == null) listener.onFileAdd(e.getKey());
            else if (!before.equals(e.getValue())) listener.onFileChange(e.getKey());
          }
          old.keySet().forEach(listener::onFileRemove);
          old = now;
        } catch (Exception e) {
          LoggerFactory.getLogger("Agent").error("File listener on " + dir + " failed", e);
        }
      }
    });
    t.setDaemon(true);
    t.start();
    return true;
  }

  public void removeFileListener(FileEventListener listener) {
    LISTENERS.remove(listener);
  }
}
