/*
 * Base view model whose lifecycle, activity-result and text-change hooks are all empty, so
 * subclasses override only what they need.
 */
package com.syvetra.ui.base;

import android.content.Intent;
import android.databinding.ObservableField;
import android.os.Bundle;

import com.syvetra.antivirus.dialogstate.ScanDialogState;
import com.syvetra.commons.lifecycle.LifecycleViewModel;

public class BaseScreen extends LifecycleViewModel {

    /**
     * Holds the scan dialog state for data binding; it is null until set, and each set notifies
     * bound views.
     */
    public ObservableField<ScanDialogState> resultData = new ObservableField<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }


    public void onPause() {
    }

    public void onResume() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * The two text hooks take the same parameters as TextWatcher's beforeTextChanged and
     * onTextChanged.
     */
    public void onTextChangingBefore(CharSequence s, int start, int count, int after) {

    }

    public void onTextChanging(CharSequence s, int start, int before, int count) {

    }

}
