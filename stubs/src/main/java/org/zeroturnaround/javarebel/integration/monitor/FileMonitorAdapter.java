/* Stand-in for the host agent SDK (not the real product): only the members this project calls. */
package org.zeroturnaround.javarebel.integration.monitor;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.agent.Agent;

public class FileMonitorAdapter {
  private final Map<File, Boolean> roots = new LinkedHashMap<>();
  private Map<File, Long> mtimes = new HashMap<>();

  public synchronized void addFile(File file) {
    roots.put(file, false);
    Agent.snapshot(file, false, mtimes);
  }

  public synchronized void addRecursiveDir(File dir) {
    roots.put(dir, true);
    Agent.snapshot(dir, true, mtimes);
  }

  /** True when a watched file was added, changed or removed since the last call. */
  public synchronized boolean isDirty() {
    Map<File, Long> now = new HashMap<>();
    roots.forEach((f, recursive) -> Agent.snapshot(f, recursive, now));
    boolean dirty = !now.equals(mtimes);
    mtimes = now;
    return dirty;
  }
}
