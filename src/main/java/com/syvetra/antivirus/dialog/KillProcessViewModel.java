/*
 * View model for a yes/no dialog about killing a named process. onCreate reads the process name
 * from the bundle, builds a ScanDialogState and fills it with that name's icon and a formatted
 * message. onPause logs a Kill_Task event and returns 1001 with the name to the host activity.
 * onResume logs the cancel event and returns 1000 without the name. Both paths finish the activity
 * and dismiss the dialog, and onStart pauses the state as teardown.
 */
package com.syvetra.antivirus.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.syvetra.antivirus.dialogstate.ScanDialogState;
import com.syvetra.pandaav.DrawableProvider;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pcop.R;
import com.syvetra.ui.base.BaseScreen;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;

public class KillProcessViewModel  extends BaseScreen {

    public static final String PROCESS_NAME_KEY="PROCESS_NAME";

    private static final String LOG_TAG = "KillingProcessDialogFragmentViewModel";
    private Activity activity = null;

    private DialogFragment dialogFragment = null;
    ScanDialogState state = null;
    /**
     * Stays empty when onCreate gets no bundle; a bundle without PROCESS_NAME_KEY makes it null.
     */
    private String processName="";


    public KillProcessViewModel(DialogFragment dialogFragment) {
        activity = dialogFragment.getActivity();
        this.dialogFragment = dialogFragment;
    }

    @Override
    public void onCreate(Bundle data) {
        Log.i(LOG_TAG, "Initialize() -> Enter");

        state = new ScanDialogState();

        if(data!=null){
            processName = data.getString(PROCESS_NAME_KEY);
        }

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

        Analytics.sendEvent("Task_Killer",
                "Kill_Task", processName);

        Intent intent = new Intent();
        // Only the kill path puts the name in the result, under the key processName rather than
        // PROCESS_NAME_KEY.
        intent.putExtra("processName",processName);
        activity.setResult(1001, intent);
        activity.finish();

        dialogFragment.dismiss();


    }

    @Override
    public void onResume() {

        Analytics.sendEvent("Task_Killer",
                "Cancel_Killing_Task", processName);


        Intent intent = new Intent();
        activity.setResult(1000, intent);
        activity.finish();
        dialogFragment.dismiss();


    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // State
    /////////////////////////////////////////////////////////////////////////////////////////

    public void populateState(){

        state.progressVisible.set(Boolean.FALSE);

        state.primaryButtonVisible.set(Boolean.TRUE);
        state.primaryButtonText.set(activity.getResources().getString(R.string.yes));

        state.secondaryButtonVisible.set(Boolean.TRUE);
        state.secondaryButtonText.set(activity.getResources().getString(R.string.no));

        // The process name doubles as the key for the icon lookup.
        state.appIcon.set(DrawableProvider.getPackageIcon(processName, App.getAppContext()));

        // The name fills the format placeholder, e.g. a template like Kill %s? with
        // com.example.app gives Kill com.example.app?
        String killingProcessMessage = String.format(activity.getResources().getString(R.string.killing_process_dialog_text),processName);

        state.messageText.set(killingProcessMessage);
    }




}
