package com.syvetra.commons.listeners;

/**
 * Hooks of a model held by a fragment: attach, resume and detach.
 */
public interface LifecycleListener {

    void onResume();

    void onAttach();

    void onDetach();

}
