/* Stand-in for the portlet bridge's application (not the real bridge, which no registry serves). */
package org.portletfaces.bridge.application;

import javax.faces.application.Application;
import javax.faces.application.ApplicationWrapper;

public class ApplicationImpl extends ApplicationWrapper {
  protected boolean wrapHandlerAtRuntime;
  private final Application wrapped;

  public ApplicationImpl(Application wrapped) {
    this.wrapped = wrapped;
  }

  @Override
  public Application getWrapped() {
    return wrapped;
  }
}
