/*
 * Creates, through reflection, one portlet bridge ApplicationImpl around the current Faces
 * Application and returns its private wrapHandlerAtRuntime value for a page to print.
 */
package example.app;

import java.lang.reflect.Field;
import javax.faces.context.FacesContext;
import javax.inject.Named;

/** Makes a portlet bridge application once and shows its wrapHandlerAtRuntime. */
@Named
public class Bridge {
    static Object app;

    public Object getWrap() throws Exception {
        Class<?> c = Class.forName("org.portletfaces.bridge.application.ApplicationImpl");
        // The static instance is made on the first call only, so later calls read the same object
        // after a reload.
        if (app == null) {
            app = c.getConstructors()[0].newInstance(FacesContext.getCurrentInstance().getApplication());
        }
        Field f = c.getDeclaredField("wrapHandlerAtRuntime");
        f.setAccessible(true);
        return f.get(app);
    }
}
