/*
 * A serializable bean whose greeting and outcome are set from outside, whose counter rises on
 * every read of nextCount, and whose inits counts @PostConstruct calls. go returns the stored
 * outcome for navigation, and addCase changes the navigation handler's cases.
 */
package example.app;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import javax.annotation.PostConstruct;
import javax.faces.application.ConfigurableNavigationHandler;
import javax.faces.application.NavigationCase;
import javax.faces.context.FacesContext;

/** Session bean declared in faces-config.xml: a greeting set by managed-property and a counter. */
public class UserBean implements Serializable {
    private String greeting;
    private String outcome;
    private int count;
    private int inits;

    @PostConstruct
    public void init() {
        inits++;
    }

    public String getGreeting() { return greeting; }
    public void setGreeting(String greeting) { this.greeting = greeting; }
    public String getOutcome() { return outcome; }
    public void setOutcome(String outcome) { this.outcome = outcome; }
    /**
     * The count rises on every read, so each render of a page that shows it adds one.
     */
    public int getNextCount() { return ++count; }
    public int getInits() { return inits; }

    public String go() {
        return outcome;
    }

    /** Adds the case /index.xhtml, outcome "runtime" to /other.xhtml. */
    public String addCase() {
        ConfigurableNavigationHandler nh = (ConfigurableNavigationHandler)
                FacesContext.getCurrentInstance().getApplication().getNavigationHandler();
        Map<String, Set<NavigationCase>> cases = nh.getNavigationCases();
        // Adds to the existing set for /index.xhtml if there is one, or puts a new set, so earlier
        // cases are kept.
        Set<NavigationCase> set = cases.get("/index.xhtml");
        if (set == null) {
            set = new LinkedHashSet<NavigationCase>();
        }
        set.add(new NavigationCase("/index.xhtml", null, "runtime", null, "/other.xhtml", null, false, false));
        cases.put("/index.xhtml", set);
        // Returning null keeps the current view.
        return null;
    }
}
