/*
 * Shows a dialog saying no watch was detected, with one cancel button and the no-watch icon.
 * onCreate builds and publishes a ScanDialogState and fills it through populateView. Leaving the
 * screen in onPause sets result 1001, finishes the host activity and dismisses the fragment.
 */
package com.syvetra.antivirus.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.syvetra.antivirus.dialogstate.ScanDialogState;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pcop.R;
import com.syvetra.ui.base.BaseScreen;

/**
 * This dialog is displayed when no watch is detected.
 */
public class NoWatchDetectedDialogViewModel
        extends BaseScreen
{
    private static final String TAG = "NoWatchDetectedDialogViewModel";

    private Activity activity = null;
    private DialogFragment fragment = null;
    ScanDialogState bindings = null;

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        Log.i(TAG, "Initialize() -> Enter");

        // get the view model
        bindings = new ScanDialogState();
        bindings.onStart();
        // link data, state and presentation layer
        resultData.set(bindings);
        // refresh the view
        populateView();

        Log.i(TAG,"Initialize() -> Exit");
    }

    @Override
    public void onStart() {
        Log.i(TAG,"Finalize() -> Enter");
        // bindings exists only after onCreate, so the null check covers onStart arriving first.
        if (bindings!=null) {
            bindings.onPause();
        }
        Log.i(TAG, "Finalize() -> Exit");
    }

    /**
     * Captures the activity at construction, so the fragment must already be attached.
     */
    public NoWatchDetectedDialogViewModel(DialogFragment fragment) {
        activity = fragment.getActivity();
        this.fragment = fragment;
    }

    @Override
    public void onPause() {
        Intent i = new Intent();
        // 1001 is the result the host receives whenever this dialog is paused.
        activity.setResult(1001, i);

        activity.finish();
        fragment.dismiss();
    }

    public void populateView() {
        bindings.progressVisible.set(false);
        bindings.primaryButtonVisible.set(true);
        bindings.primaryButtonText.set(activity.getResources().getString(R.string.cancel_button));
        // Only the primary button is shown, labelled as cancel.
        bindings.secondaryButtonVisible.set(false);
        bindings.iconRes.set(R.drawable.no_watch_transparent);
        bindings.messageText.set(activity.getResources().getString(
                R.string.antitheft_no_watch_detected_dialog_description));
    }
}
