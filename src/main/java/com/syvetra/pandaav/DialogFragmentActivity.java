/*
 * Shows one dialog fragment over an otherwise empty layout, choosing which one from the dialogType
 * extra of the launching intent. A caller starts it with an intent whose dialogType equals one of
 * the DIALOG_ constants; the other EXTRA_ keys are not read in this class. Orientation is locked
 * once in onCreate, landscape on tablets and portrait otherwise, and onConfigurationChanged writes
 * that same orientation into each configuration before passing it on.
 */
package com.syvetra.pandaav;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pcop.R;
import com.syvetra.utils.CommonUtils;

/**
 * This activity will show related Dialog on top of itself
 */
public class DialogFragmentActivity extends FragmentActivity {

    private static final String LOG_TAG = "DialogFragmentActivity";

    /**
     * Intent extra keys; of these, only EXTRA_DIALOG_TYPE is read here.
     */
    public static final String EXTRA_DIALOG_TYPE        = "dialogType";
    public static final String EXTRA_PACKAGE_NAME       = "packageName";
    public static final String EXTRA_EXCLUSION_TYPE     = "exclusionType";
    public static final String EXTRA_PROCESS_NAME       = "processName";
    public static final String EXTRA_EULA_CONFIRMATION  = "eulaagreementconfirmation";
    public static final String EXTRA_ERROR_POINT		= "errorPoint";

    /**
     * Accepted values of EXTRA_DIALOG_TYPE; onCreate compares them with equals, so a caller's
     * string must match exactly, including case.
     */
    public static final String DIALOG_NEW_DETECTION         = "NewDetectionDialogFragment";
    public static final String DIALOG_REMOVE_FROM_WHITELIST = "RemoveFromWhitelistDialogFragment";
    public static final String DIALOG_CANCEL_SCAN           = "CancelScanDialogFragment";
    public static final String DIALOG_CONFIRM_PROCESS_KILLING = "ConfirmProcessKilling";
    public static final String DIALOG_EULA_CONFIRM = "EulaConfirmDialog";
    public static final String DIALOG_ANALYSIS_ERROR_CONNECTIVITY = "AnalysisErrorConnectivityDialog";
    public static final String DIALOG_UNINSTALL_PROTECTION_DEACTIVATION = "UninstallProtectionDeactivationDialog";
    public static final String DIALOG_NO_WATCH_DETECTED             = "NoWatchDetectedDialog";

    /**
     * Set once in onCreate from the tablet check and read by onConfigurationChanged; it names the
     * locked orientation, not the device's current one.
     */
    boolean isLandscape = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.empty_dialog_layout);

        // A tablet gets landscape and any other device portrait, whatever way it is held.
        isLandscape = CommonUtils.isTablet(this);

        if (isLandscape) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Check which dialog fragment was launched and show it
        final Intent incomingIntent = getIntent();
        final String dialogName = incomingIntent.getStringExtra(EXTRA_DIALOG_TYPE);
        // When the activity is recreated, the fragment manager restores the dialog that was
        // showing, so showing a new one here would put a second copy on top.
        if (savedInstanceState != null) {
            // The fragment manager has already restored the dialog that was showing.
        } else if (dialogName != null) {

            // Each branch builds its fragment, sets it non-cancelable so back presses and taps
            // outside cannot dismiss it, and shows it under a tag.
            if (dialogName.equals(DIALOG_NEW_DETECTION)) {

                NewDetectionDialogFragment fragment = new NewDetectionDialogFragment();
                fragment.setCancelable(false);
                // These first branches use their own tag strings rather than the dialog-type
                // constant, so a lookup by tag must use the tag written here.
                fragment.show(getSupportFragmentManager(),
                        "newDetectionDialogFragment");
            } else if (dialogName.equals(DIALOG_REMOVE_FROM_WHITELIST)) {

                ExclusionDialogFragment fragment = new ExclusionDialogFragment();
                fragment.setCancelable(false);
                fragment.show(getSupportFragmentManager(),
                        "removeFromWhitelistDialogFragment");

            } else if (dialogName.equals(DIALOG_CANCEL_SCAN)) {

                ScanCancelDialog fragment = new ScanCancelDialog();
                fragment.setCancelable(false);
                fragment.show(getSupportFragmentManager(),
                        "cancelScanDialogFragment");
            }
            else if (dialogName.equals(DIALOG_CONFIRM_PROCESS_KILLING)) {

                GenericDialogFragment fragment = new GenericDialogFragment();
                fragment.setCancelable(false);
                fragment.show(getSupportFragmentManager(),
                        "killingProcessDialogFragment");
            }
            else if (dialogName.equals(DIALOG_EULA_CONFIRM)) {

                EulaDialog fragment = new EulaDialog();
                fragment.setCancelable(false);
                // From here on the tag is the dialog-type constant itself.
                fragment.show(getSupportFragmentManager(),
                        DIALOG_EULA_CONFIRM);
            }
            else if (dialogName.equals(DIALOG_ANALYSIS_ERROR_CONNECTIVITY)) {

                ErrorDialogFragment fragment = new ErrorDialogFragment();
                fragment.setCancelable(false);
                fragment.show(getSupportFragmentManager(),
                        DIALOG_ANALYSIS_ERROR_CONNECTIVITY);
            }
            else if (dialogName.equals(DIALOG_UNINSTALL_PROTECTION_DEACTIVATION)) {

                UninstallProtectionDialog fragment = new UninstallProtectionDialog();
                fragment.setCancelable(false);
                fragment.show(getSupportFragmentManager(),
                        DIALOG_UNINSTALL_PROTECTION_DEACTIVATION);
            }
             else if (dialogName.equals(DIALOG_NO_WATCH_DETECTED)) {

                 // Fully qualified because this dialog lives in another package; it is held as a
                 // plain DialogFragment since only the base methods are called.
                 DialogFragment fragment = new com.syvetra.antitheft.NoWatchDetectedDialog();
                 fragment.setCancelable(false);
                 fragment.show(getSupportFragmentManager(),
                         DIALOG_NO_WATCH_DETECTED);
             }
            else {

                // An unknown type leaves only the empty layout on screen; the activity is not
                // finished here.
                Log.i(LOG_TAG, "invalid dialog");
            }
        }
        else {
            // Reached on a fresh start when the intent has no dialogType extra; again nothing is
            // shown and the activity stays open.
            Log.e(LOG_TAG, "invalid dialog (null)");
        }

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // The reported orientation is overwritten before the superclass sees it, so the activity
        // and its fragments are always handed the locked orientation set in onCreate.
        if(isLandscape) {
            newConfig.orientation = Configuration.ORIENTATION_LANDSCAPE;
        }
        else {
            newConfig.orientation = Configuration.ORIENTATION_PORTRAIT;
        }

        super.onConfigurationChanged(newConfig);
    }

    /*
     * onResume
     */
    @Override
    protected void onResume() {
        // This and the lifecycle methods below only call the superclass and, for pause, stop and
        // destroy, log under the "pandaav" tag.
        super.onResume();
    }

    /*
     * onPause
     */
    @Override
    public void onPause() {
        super.onPause();

        Log.i("pandaav", LOG_TAG + " onPause()");
    }

    /*
     * onStop
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.i("pandaav", LOG_TAG + " onStop()");
    }

    /*
     * onDestroy
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("pandaav", LOG_TAG + " onDestroy()");
    }

}
