/* Stand-in for the host agent SDK (not the real product): only the members this project calls. */
package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.agent.Processors;

public class IntegrationFactory {
  public static Integration getInstance() {
    return Processors.INSTANCE;
  }
}
