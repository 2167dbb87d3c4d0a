/* Stand-in for the host agent SDK (not the real product): only the members this project calls. */
package org.zeroturnaround.javarebel;

public interface ClassBytecodeProcessor {
  /** Returns the new bytes of the class, or the given ones. */
  byte[] process(ClassLoader cl, String className, byte[] bytecode);
}
