package com.syvetra.commons.viewmodels;

import android.content.Intent;
import android.os.Bundle;

import com.syvetra.commons.lifecycle.LifecycleViewModel;
import com.syvetra.pandaav.FragmentResultCallback;

/**
 * View model of a fragment: besides the lifecycle it gets fragment and permission results, says
 * through isReady whether it handled back itself, and reports to its screen through a
 * FragmentResultCallback.
 */
public abstract class ViewModelBase extends LifecycleViewModel {

    public abstract void setCallback(FragmentResultCallback callback);

    public abstract void onFragmentResult(int requestCode, Bundle extras);

    public abstract void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults);

    public abstract boolean isReady();

    public abstract void onResume();

}
