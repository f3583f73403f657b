/*
 * Combines the generic lifecycle callbacks with fragment lifecycle hooks, then adds three ways to
 * deliver results: a registered result callback, a result code with a data bundle, and permission
 * request outcomes.
 */
package com.syvetra.commons.lifecycle;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.syvetra.pandaav.FragmentLifecycle;
import com.syvetra.pandaav.FragmentResultCallback;

public interface ActivityLifecycle extends LifecycleCallbacks, FragmentLifecycle {
    
    void registerResultCallback(FragmentResultCallback resultCallback);
    
    void onResultReceived(final int code, final Bundle data);
    
    void onRequestPermissionsResult(final int requestCode, @NonNull final String permissions[], @NonNull final int[] grantResults);
    
}
