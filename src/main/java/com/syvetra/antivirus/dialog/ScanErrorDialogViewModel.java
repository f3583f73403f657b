/*
 * Drives a dialog that reports a scan error chosen by a string from the args. onCreate reads the
 * error type, publishes a ScanDialogState and fills it in populate with a single cancel button and
 * a message for that type. onPause returns result 1001 and closes both the activity and the
 * dialog.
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
import com.syvetra.utils.App;

public class ScanErrorDialogViewModel extends BaseScreen {
    private static final String TAG = "ScanErrorDialogViewModel";

    public static final String ERROR_TYPE_KEY= "ERROR_TYPE";
    public static final String START_VALUE= "start";
    public static final String END_VALUE= "end";
    public static final String SCAN_IN_PROGRESS_VALUE= "scan_in_progress";

    // Private fields
    private Activity activity=null;
    ScanDialogState dialogState= null;
    private DialogFragment dialog = null;
    /**
     * Empty by default, so without args populate matches no known type and shows an empty message.
     */
    private String errorType = "";

    //----------------------------------------------------------
    // Constructors/Destructor
    //----------------------------------------------------------
    public ScanErrorDialogViewModel(DialogFragment dialog){
        // Takes the activity from the dialog at construction, so the dialog must already be
        // attached to it.
        this.activity = dialog.getActivity();
        this.dialog = dialog;
    }
    //----------------------------------------------------------
    // Live Cycle methods
    //----------------------------------------------------------
    @Override
    public void onCreate(Bundle args){
        Log.i(TAG, "Initialize() -> Enter");

            dialogState = new ScanDialogState();
            
            // Get the error type to show
            if (args != null) {
                errorType = args.getString(ERROR_TYPE_KEY);
            }

            dialogState.onStart();

            // Published before populate, so the view observes the same state object being filled.
            resultData.set(dialogState);

            // Populate the dialog
            populate();


        Log.i(TAG, "Initialize() -> Exit");
    }

    @Override
    public void onStart(){
        Log.i(TAG, "Finalize() -> Enter");

            if (dialogState != null) {
                // Calls onPause on the dialog state, not on this class.
                dialogState.onPause();
            }

        Log.i(TAG, "Finalize() -> Exit");
    }

    @Override
    public void onPause(){
        try{
            // Return cancelled code
            Intent returnIntent = new Intent();
            // Any failure while setting the result or closing is logged rather than thrown.
            activity.setResult(1001, returnIntent);
            // Close dialog
            activity.finish();
            dialog.dismiss();
        }
        catch (Exception e){
            Log.exception(e);
        }
    }

    //----------------------------------------------------------
    // Public Methods
    //----------------------------------------------------------
    /**
     * Fill the dialog with the message for the current error type
     */
    public void populate(){

            dialogState.progressVisible.set(false);
            dialogState.primaryButtonVisible.set(true);
            dialogState.primaryButtonText.set(
                    activity.getResources().getString(R.string.cancel_button));
            // Only the cancel button is shown, so onPause is the single way out handled here.
            dialogState.secondaryButtonVisible.set(false);
            dialogState.iconRes.set(R.drawable.magnifying_glass_transparent);
            String message = "";
            // The match is exact and case-sensitive; a value other than the three constants leaves
            // the message empty.
            if (errorType.compareTo(START_VALUE) == 0){
                message = App.getAppContext().getString(R.string.connection_error_start_dialog_text);
            }
            else if (errorType.compareTo(END_VALUE) == 0){
                message = App.getAppContext().getString(R.string.connection_error_end_dialog_text);
            }
            else if (errorType.compareTo(SCAN_IN_PROGRESS_VALUE) == 0){
                message = App.getAppContext().getString(R.string.connection_error_two_scans);
            }
            dialogState.messageText.set(message);


    }
}
