/*
 * Supplies empty onStart and onResume bodies, so subclasses override only the callbacks they need.
 */
package com.syvetra.commons.lifecycle;

public abstract class ActivityLifecycleAdapter implements ActivityLifecycle {

    @Override
    public void onStart() {
        // No-op
    }

    @Override
    public void onResume() {
        // No-op
    }

}
