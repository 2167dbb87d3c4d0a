/* Stand-in for the host agent SDK (not the real product): only the members this project calls. */
package org.zeroturnaround.javarebel;

import java.util.Arrays;

public class LoggerFactory {
  public static Logger getLogger(String name) {
    return new Log(name);
  }
}

/** Prints to System.err at or above the level of -Drebel.log.level (default info). */
final class Log implements Logger {
  private static final String[] LEVELS = {"TRACE", "DEBUG", "INFO", "WARN", "ERROR"};
  private static final int MIN = Math.max(0, Arrays.asList(LEVELS).indexOf(System.getProperty("rebel.log.level", "info").toUpperCase()));
  private final String name;

  Log(String name) {
    this.name = name;
  }

  private void log(int level, String msg, Object... args) {
    if (level < MIN) return;
    StringBuilder sb = new StringBuilder();
    int from = 0;
    Throwable t = null;
    for (Object a : args) {
      if (a instanceof Throwable) t = (Throwable) a;
      int i = msg.indexOf("{}", from);
      if (i < 0) continue;
      sb.append(msg, from, i).append(a);
      from = i + 2;
    }
    System.err.println("[" + name + "] " + LEVELS[level] + " " + sb.append(msg.substring(from)));
    if (t != null) t.printStackTrace();
  }

  public void trace(String msg) { log(0, msg); }
  public void trace(String msg, Object arg) { log(0, msg, arg); }
  public void trace(String msg, Object arg1, Object arg2) { log(0, msg, arg1, arg2); }
  public void trace(String msg, Object[] args) { log(0, msg, args); }
  public void debug(String msg) { log(1, msg); }
  public void debug(String msg, Object arg) { log(1, msg, arg); }
  public void debug(String msg, Object arg1, Object arg2) { log(1, msg, arg1, arg2); }
  public void debug(String msg, Object[] args) { log(1, msg, args); }
  public void info(String msg) { log(2, msg); }
  public void info(String msg, Object arg) { log(2, msg, arg); }
  public void info(String msg, Object arg1, Object arg2) { log(2, msg, arg1, arg2); }
  public void info(String msg, Object[] args) { log(2, msg, args); }
  public void warn(String msg) { log(3, msg); }
  public void warn(String msg, Object arg) { log(3, msg, arg); }
  public void warn(String msg, Object arg1, Object arg2) { log(3, msg, arg1, arg2); }
  public void warn(String msg, Object[] args) { log(3, msg, args); }
  public void error(String msg) { log(4, msg); }
  public void error(String msg, Throwable t) { log(4, msg, t); }
  public void error(Throwable t) { log(4, String.valueOf(t), t); }
  public void echo(String msg) { System.err.println(msg); }
  public void errorEcho(String msg) { System.err.println("ERROR " + msg); }
  public boolean isTraceEnabled() { return MIN == 0; }

  public StopWatch createStopWatch(String name) {
    long start = System.currentTimeMillis();
    return () -> debug("{}: {} ms", name, System.currentTimeMillis() - start);
  }
}
