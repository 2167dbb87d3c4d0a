/*
 * Records once, at class initialization, whether the Faces flow classes and the CDI flow discovery
 * extension can be loaded. After a reload, it replays the application associate's stored
 * PostConstructApplicationEvent listeners so the flow handler is filled again.
 */
package com.sun.faces.config;

import com.sun.faces.application.JrApplicationAssociate;

import javax.faces.event.PostConstructApplicationEvent;
import javax.faces.event.SystemEvent;
import javax.faces.event.SystemEventListener;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/** Tells whether Faces flows are available and puts the flows back after a reload. */
public class FlowsUtil {

    private static final Logger log = LoggerFactory.getLogger("Mojarra");

    private static final boolean FLOWS = isLoadable("javax.faces.flow.FlowHandler")
            && isLoadable("com.sun.faces.flow.FlowHandlerImpl");

    /**
     * Annotated flows count only when flows themselves are supported and both CDI classes load.
     */
    private static final boolean ANNOTATED_FLOWS = FLOWS && isLoadable("javax.enterprise.inject.spi.Extension")
            && isLoadable("com.sun.faces.flow.FlowDiscoveryCDIExtension");

    /**
     * Catches Throwable, so a missing class and a linkage error both count as not loadable.
     */
    private static boolean isLoadable(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean isFlowsSupported() {
        return FLOWS;
    }

    public static boolean isAnnotatedFlowsSupported() {
        return ANNOTATED_FLOWS;
    }

    /**
     * Replays the stored startup listeners into the fresh flow handler: Java-defined flows first,
     * then the XML-defined ones.
     */
    public static void reloadFlows(JrApplicationAssociate associate) {
        SystemEvent event = new PostConstructApplicationEvent(associate.jrGetApplication());
        replay(associate.getPostConstructApplicationListener(), event);
        replay(associate.getPerformDeferredFlowProcessing(), event);
        // Clearing the slot means the deferred XML flow processing is replayed once; a later
        // reload finds null and skips it unless the slot is set again.
        associate.setPerformDeferredFlowProcessing(null);
    }

    private static void replay(Object listener, SystemEvent event) {
        // A null slot, or an object that is not a SystemEventListener, is skipped. Exceptions from
        // a replay are logged, so the second replay in reloadFlows still runs.
        if (listener instanceof SystemEventListener) {
            try {
                ((SystemEventListener) listener).processEvent(event);
            } catch (Exception e) {
                log.error("Could not reload flows with " + listener.getClass().getName(), e);
            }
        }
    }
}
