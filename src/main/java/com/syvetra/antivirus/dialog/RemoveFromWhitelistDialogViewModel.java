/*
 * Drives a yes/no dialog asking to remove one exclusion. onCreate reads the package name and
 * exclusion type from the args, publishes a ScanDialogState and fills it in populate. onPause
 * removes the exclusion, returns result 1001 carrying both values, and closes the activity and
 * dialog. onResume returns 1000 with no extras and closes them without changing anything.
 */
package com.syvetra.antivirus.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.syvetra.antivirus.dialogstate.ScanDialogState;
import com.syvetra.pandaav.ActionExecutor;
import com.syvetra.pandaavapi.commons.IExclusionsManager;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pcop.R;
import com.syvetra.ui.base.BaseScreen;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;

public class RemoveFromWhitelistDialogViewModel extends BaseScreen {
    private static final String TAG = "RemoveFromWhitelistDialogViewModel";

    public static final String PACKAGE_NAME_KEY= "PACKAGE_NAME";
    public static final String EXCLUSION_TYPE_KEY= "EXCLUSION_TYPE";

    // Private Fields
    private Activity activity = null;
    private DialogFragment dialog = null;
    ScanDialogState dialogState = null;
    /**
     * Stays empty when no args are given.
     */
    private String packageName = "";
    /**
     * Stays null when no args are given, and is then passed as null to removeExclusion.
     */
    private IExclusionsManager.eExclusionTypes exclusionType;

    //----------------------------------------------------------
    // Constructors/Destructor
    //----------------------------------------------------------
    public RemoveFromWhitelistDialogViewModel(DialogFragment dialog){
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

        // Get the exclusion to remove
        if (args != null) {
            packageName = args.getString(PACKAGE_NAME_KEY);
            // Stored as an ordinal; a missing key reads as 0 and selects the first exclusion type.
            exclusionType = IExclusionsManager.eExclusionTypes.values()[args.getInt(EXCLUSION_TYPE_KEY)];
        }

        dialogState.onStart();

        // Published before populate runs, so the view sees the state as it is filled.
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
        // Remove from whitelist
        Analytics.sendEvent("Detection", "Remove_From_Whitelist", packageName);
        // The exclusion is removed before the result is set, so the caller receives 1001 only
        // after removal was attempted.
        ActionExecutor.removeExclusion(packageName, exclusionType, App.getAppContext());
        Intent returnIntent = new Intent();
        returnIntent.putExtra("packageName",packageName);
        // The enum is added through the Serializable overload of putExtra.
        returnIntent.putExtra("exclusionType",exclusionType);
        activity.setResult(1001, returnIntent);
        // Close dialog
        activity.finish();
        dialog.dismiss();
    }
    @Override
    public void onResume(){
        Intent returnIntent = new Intent();
        // 1000 carries no extras, which is how the caller tells it apart from a removal.
        activity.setResult(1000,returnIntent);
        // Close dialog
        activity.finish();
        dialog.dismiss();
    }

    //----------------------------------------------------------
    // Public Methods
    //----------------------------------------------------------
    /**
     * Fill the dialog asking to remove the package from the whitelist
     */
    public void populate(){

        dialogState.progressVisible.set(false);
        dialogState.primaryButtonVisible.set(true);
        dialogState.primaryButtonText.set(
                activity.getResources().getString(R.string.yes));
        dialogState.secondaryButtonVisible.set(true);
        dialogState.secondaryButtonText.set(
                activity.getResources().getString(R.string.no));
        dialogState.iconRes.set(R.drawable.trash_bin_transparent);
        // The package name fills the format placeholder of the message text.
        String lsdmessage = String.format(activity.getResources().getString(R.string.remove_from_whitelist_dialog_text), packageName);
        dialogState.messageText.set(lsdmessage);
    }
}
