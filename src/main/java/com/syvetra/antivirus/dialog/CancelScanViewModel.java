/*
 * View model for a yes/no dialog that shows the cancel-scan text. onCreate builds a
 * ScanDialogState, publishes it through resultData and fills it. onStart is the teardown step that
 * pauses the state. onPause and onResume each set a result code on the host activity, finish it
 * and dismiss the dialog fragment.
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

public class CancelScanViewModel extends BaseScreen {


    
    private static final String LOG_TAG = "CancelScanDialogViewModel";
    private Activity activity = null;

    private DialogFragment dialogFragment = null;
    ScanDialogState state = null;


    public CancelScanViewModel(DialogFragment dialogFragment) {
        // The activity is captured once here, so the fragment must already be attached;
        // populateState and both result paths depend on it.
        activity = dialogFragment.getActivity();
        this.dialogFragment = dialogFragment;
    }

    @Override
    public void onCreate(Bundle data) {
        Log.i(LOG_TAG, "Initialize() -> Enter");

        state = new ScanDialogState();

        state.onStart();

        resultData.set(state);

        populateState();
        Log.i(LOG_TAG, "Initialize() -> Exit");

    }

    @Override
    public void onStart() {
        Log.i(LOG_TAG, "Finalize() -> Enter");

        if(state!=null) {
            state.onPause();
        }

        Log.i(LOG_TAG, "Finalize() -> Exit");
    }

    @Override
    public void onPause() {
        try {

            Intent intent = new Intent();
            // Result 1001 here and 1000 in onResume let the host activity tell the two choices
            // apart.
            activity.setResult(1001, intent);
            activity.finish();

            if(dialogFragment!=null){dialogFragment.dismiss();}
        }catch (Exception ex){
            // Any failure, such as a null activity, is only logged, and the steps after it,
            // including dismiss, are skipped.
            Log.exception(ex);
        }

    }

    @Override
    public void onResume() {

        try {

            Intent intent = new Intent();
            activity.setResult(1000, intent);
            activity.finish();
            if (dialogFragment != null) {
                dialogFragment.dismiss();
            }
        } catch (Exception ex){
            Log.exception(ex);
        }


    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // State
    /////////////////////////////////////////////////////////////////////////////////////////

    public void populateState(){

        // Starts with the progress view hidden and both buttons shown; ScanDialogState hides the
        // secondary button by default, so it must be turned on here.
        state.progressVisible.set(Boolean.FALSE);

        state.primaryButtonVisible.set(Boolean.TRUE);
        state.primaryButtonText.set(activity.getResources().getString(R.string.yes));

        state.secondaryButtonVisible.set(Boolean.TRUE);
        state.secondaryButtonText.set(activity.getResources().getString(R.string.no));

        state.iconRes.set(R.drawable.magnifying_glass_transparent);

        state.messageText.set(activity.getResources().getString(R.string.cancel_scan_dialog_text));
    }




}
