/*
 * Declares start and resume callbacks plus a readiness check for implementing classes.
 */
package com.syvetra.pandaav;

public interface FragmentLifecycle {
    void onResume();
    void onStart();
    boolean isReady();
}
