/*
 * Declares accessors on the application associate for the config reloader, the application, a
 * reinitializable bean manager, the reload event dispatcher and two stored listeners.
 * FlowsUtil.reloadFlows reads both listener slots, replays them, then empties the deferred flow
 * processing slot.
 */
package com.sun.faces.application;

import com.sun.faces.config.FacesConfigReloader;

import javax.faces.application.Application;
import javax.faces.context.FacesContext;

/**
 * What ApplicationAssociateCBP adds to ApplicationAssociate.
 */
public interface JrApplicationAssociate {

    FacesConfigReloader getFacesConfigReloader();

    void setFacesConfigReloader(FacesConfigReloader reloader);

    Application jrGetApplication();

    void clearState(FacesContext context);

    Object getReinitializableBeanManager();

    ReloaderEventDispatch getReloaderEventDispatch();

    Object getPerformDeferredFlowProcessing();

    void setPerformDeferredFlowProcessing(Object o);

    Object getPostConstructApplicationListener();

    void setPostConstructApplicationListener(Object o);
}
