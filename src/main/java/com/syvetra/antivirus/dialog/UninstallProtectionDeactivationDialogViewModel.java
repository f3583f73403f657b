/*
 * Backs a yes/no confirmation dialog with a ScanDialogState that onCreate creates, starts, hands
 * to resultData and fills with button texts, an icon and a message. The two button callbacks,
 * onPause and onResume, each set a result code on the hosting activity, finish it and dismiss the
 * dialog. onStart calls onPause on the state object when one exists. The activity is taken from
 * the dialog in the constructor, so the dialog must already be attached to an activity when this
 * object is built.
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

public class UninstallProtectionDeactivationDialogViewModel extends BaseScreen {
    private static final String TAG = "UninstallProtectionDeactivationDialogViewModel";

    /**
     * Captured once from the dialog at construction and used later for resources and for setting
     * the result; it is null if the dialog was not yet attached then.
     */
    private Activity activity = null;
    private DialogFragment dialog = null;
    /**
     * Null until onCreate runs; onStart checks for this, but bindSettingsFields does not.
     */
    ScanDialogState settings = null;

    public UninstallProtectionDeactivationDialogViewModel(DialogFragment dialog) {
        this.activity = dialog.getActivity();
        this.dialog = dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG,"Initialize() -> Enter");

        // The state object is created and started before it is published to resultData, so the
        // view gets an initialised instance.
        settings = new ScanDialogState();
        settings.onStart();
        resultData.set(settings);

        // Bind the layout settings to the view
        this.bindSettingsFields();

        Log.i(TAG,"Initialize() -> Exit");
    }

    @Override
    public void onStart() {
        Log.i(TAG,"Finalize() -> Enter");

        // Guards against onStart running before onCreate has created the state object.
        if(settings != null) {
            settings.onPause();
        }

        Log.i(TAG,"Finalize() -> Exit");
    }

    @Override
    public void onPause() {
        // The result code 1001 is set before finish so the caller receives it; any failure is only
        // logged, so the dialog may stay open.
        try {
            Intent returnIntent = new Intent();

            activity.setResult(1001, returnIntent);
            activity.finish();

            dialog.dismiss();
        } catch (Exception ex) {
            Log.exception(ex);
        }
    }

    @Override
    public void onResume() {
        // Same sequence as onPause but with result code 1000, so the caller can tell the two
        // buttons apart by code.
        try {
            Intent returnIntent = new Intent();

            activity.setResult(1000, returnIntent);
            activity.finish();

            dialog.dismiss();
        }
        catch (Exception ex) {
            Log.exception(ex);
        }
    }

    /**
     * Fills the observable fields of settings: progress hidden, both buttons shown with yes and no
     * texts, the icon and the message.
     */
    public void bindSettingsFields() {
        // Hide the progress
        this.settings.progressVisible.set(false);

        // Primary button will be visible
        this.settings.primaryButtonVisible.set(true);
        this.settings.primaryButtonText.set( activity.getResources().getString(R.string.yes));

        // Secondary button will be visible
        this.settings.secondaryButtonVisible.set(true);
        this.settings.secondaryButtonText.set( activity.getResources().getString(R.string.no));

        // Icon to be used in the dialog
        this.settings.iconRes.set(R.drawable.thief_issue_transparent);

        // Message to be shown in the dialog.
        this.settings.messageText.set(activity.getResources().getString(R.string.antitheft_uninstall_protection_deactivation_dialog_message));
    }
}
