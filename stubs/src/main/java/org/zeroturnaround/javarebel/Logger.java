/* Stand-in for the host agent SDK (not the real product): only the members this project calls. */
package org.zeroturnaround.javarebel;

/** Messages use {} placeholders; a Throwable as the last argument is printed with its stack trace. */
public interface Logger {
  void trace(String msg);
  void trace(String msg, Object arg);
  void trace(String msg, Object arg1, Object arg2);
  void trace(String msg, Object[] args);
  void debug(String msg);
  void debug(String msg, Object arg);
  void debug(String msg, Object arg1, Object arg2);
  void debug(String msg, Object[] args);
  void info(String msg);
  void info(String msg, Object arg);
  void info(String msg, Object arg1, Object arg2);
  void info(String msg, Object[] args);
  void warn(String msg);
  void warn(String msg, Object arg);
  void warn(String msg, Object arg1, Object arg2);
  void warn(String msg, Object[] args);
  void error(String msg);
  void error(String msg, Throwable t);
  void error(Throwable t);
  void echo(String msg);
  void errorEcho(String msg);
  boolean isTraceEnabled();
  StopWatch createStopWatch(String name);
}
