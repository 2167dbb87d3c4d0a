/*
 * Builds one Jetty server with a single web application context at the root path, serves files
 * from the given directory, and blocks until the server stops.
 */
package example;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/** Starts embedded Jetty on the web application directory args[0], port -Dport (8080). */
public class Main {
    public static void main(String[] args) throws Exception {
        Server server = new Server(Integer.getInteger("port", 8080));
        WebAppContext ctx = new WebAppContext();
        ctx.setContextPath("/");
        // args[0] must be given: without it this line throws ArrayIndexOutOfBoundsException before
        // the server starts.
        ctx.setResourceBase(args[0]);
        // WildFly's part for its JandexAnnotationProvider: the application's annotation index, here empty.
        ctx.setAttribute("org.jboss.as.jsf.FACES_ANNOTATIONS", new java.util.HashMap<Object, Object>());
        server.setHandler(ctx);
        server.start();
        server.join();
    }
}
