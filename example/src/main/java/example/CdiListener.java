/*
 * Hands CDI's BeanManager to Mojarra when the web application starts, by storing it under the
 * servlet context attribute Mojarra reads; contextDestroyed does nothing.
 */
package example;

import javax.enterprise.inject.spi.CDI;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/** The container's part: tells Mojarra where CDI's BeanManager is (it looks only in JNDI or here). */
public class CdiListener implements ServletContextListener {
    public void contextInitialized(ServletContextEvent e) {
        e.getServletContext().setAttribute("com.sun.faces.util.Util_CDI_AVAILABLE", CDI.current().getBeanManager());
    }

    public void contextDestroyed(ServletContextEvent e) {
    }
}
