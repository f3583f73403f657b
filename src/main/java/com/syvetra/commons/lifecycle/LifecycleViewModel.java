package com.syvetra.commons.lifecycle;

import android.content.Intent;
import android.databinding.BaseObservable;
import android.os.Bundle;

/**
 * Observable view model driven by its screen's lifecycle: the screen calls onCreate, onDestroy and
 * onActivityResult, which every subclass must handle.
 */
public abstract class LifecycleViewModel extends BaseObservable {

    public abstract void onCreate(Bundle savedInstanceState);

    public abstract void onDestroy();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

}
