/*
 * Drives a dialog where the user types a phone number to block. onCreate builds a ScanDialogState,
 * stores it in the inherited resultData and sets its texts, icon and flags. onTextChangingBefore
 * checks each edit against Patterns.PHONE, switches the close button and dialog style, and keeps
 * the last matching text in enteredNumber. onPause adds that number through
 * PhoneCallControlProvider and closes the dialog, while onResume closes it without adding
 * anything; both report GENERIC_DIALOG_CLOSE to the optional listener. dialogState is created only
 * in onCreate, so the text and configure methods depend on onCreate having run first.
 */
package com.syvetra.phonecallcontrol.viewmodels;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Patterns;

import com.syvetra.antivirus.dialogstate.ScanDialogState;
import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.pandaav.FragmentResults;
import com.syvetra.pandaav.FragmentResultCallback;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pcop.R;
import com.syvetra.phonecallcontrol.PhoneCallControl;
import com.syvetra.phonecallcontrol.PhoneCallControlProvider;
import com.syvetra.phonecallcontrol.models.CallBlockListItemModel;
import com.syvetra.ui.base.BaseScreen;

public class DialogNewNumberViewModel extends BaseScreen {

    private static final String TAG = "DialogNewNumberViewModel";
    private Activity activity = null;
    private DialogFragment dialog = null;
    public static final String LISTENER_KEY = "LISTENER";

    /**
     * May be null; notifyListener then skips the callback, and the dialog still closes.
     */
    FragmentResultCallback listener = null;

    ScanDialogState dialogState = null;

    /**
     * Empty means no valid number is held, and onPause then returns without adding anything or
     * closing the dialog.
     */
    private String enteredNumber = "";

    public DialogNewNumberViewModel(DialogFragment dialog,  FragmentResultCallback listener) {
        // Captured once for resource lookups in configureDialogState, so the dialog must already
        // be attached when this runs, because Fragment.getActivity returns null otherwise.
        activity = dialog.getActivity();
        this.dialog = dialog;
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "Initialize() -> Enter");

        dialogState = new ScanDialogState();
        dialogState.onStart();

        this.resultData.set(dialogState);

        configureDialogState();

        Log.i(TAG, "Initialize() -> Exit");
    }

    @Override
    public void onStart() {
        Log.i(TAG, "Finalize() -> Enter");
        // Guarded because dialogState only exists after onCreate has run.
        if (null != dialogState) {
            dialogState.onPause();
        }

        Log.i(TAG, "Finalize() -> Exit");
    }

    @Override
    public void onPause() {
        Log.i(TAG, "Click on onAction1");
        if (enteredNumber.isEmpty()) {
            return;
        }
        // Blocks the number accepted by onTextChangingBefore as a plain NUMBER entry, then
        // closes the dialog. The analytics event is only sent when the provider accepted the
        // number.
        CallBlockListItemModel blockedItem = new CallBlockListItemModel();
        blockedItem.number = enteredNumber;
        // The kind is stored as the ordinal of NumberKind.NUMBER, not as the enum value itself.
        blockedItem.type = PhoneCallControl.NumberKind.NUMBER.ordinal();

        if (PhoneCallControlProvider.getPhoneCallControl().addBlockedNumber(blockedItem)==true) {
            if (MarketingAnalyticsManager.getInstance().isEnabled()) {
                Bundle bundle = new Bundle();
                bundle.putString(AnalyticsTracker.UserProperty.PROPERTY_PHONE_CALL_TYPE.getLabel(), AnalyticsTracker.CallerIdType.TYPE_NUMBER.getLabel());
                MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_PHONE_CONTROL_ADD_BLOCK, bundle);
            }
        }

        // Notify the fragment
        notifyListener(FragmentResults.FragmentResult.GENERIC_DIALOG_CLOSE);
        // Dismissed whether or not addBlockedNumber returned true, so a rejected number also
        // closes the dialog.
        dialog.dismiss();
    }

    @Override
    public void onResume() {
        Log.i(TAG, "Click on onAction2");

        // Notify the fragment
        notifyListener(FragmentResults.FragmentResult.GENERIC_DIALOG_CLOSE);
        // Closes without touching enteredNumber or the block list, so the typed number is
        // discarded.
        dialog.dismiss();
    }

    @Override
    public void onTextChangingBefore(CharSequence value, int start, int before, int count) {
        super.onTextChangingBefore(value, start, before, count);

        Log.i(TAG, "validate value: " + value.toString());

        String input = value.toString();

        boolean validNumber =true;
        // Empty input hides the close button and clears enteredNumber but leaves the dialog style
        // as it was.
        if (null != input && false==input.isEmpty()) {
            // Patterns.PHONE has to match the whole text: "555-1234" passes and turns the style
            // POSITIVE, while "555-abcd" fails, hides the close button and switches the style to
            // NEUTRAL.
            if (false==Patterns.PHONE.matcher(input).matches()) {
                validNumber = false;
            }

            dialogState.closeButtonVisible.set(validNumber);
            if (validNumber) {
                dialogState.dialogStyle.set(ScanDialogState.DialogButton.POSITIVE.ordinal());
                // enteredNumber holds a value only while it matches, so an invalid edit clears it.
                enteredNumber = input;
            } else {
                dialogState.dialogStyle.set(ScanDialogState.DialogButton.NEUTRAL.ordinal());
                enteredNumber = "";
            }
        } else {
            dialogState.closeButtonVisible.set(false);
            enteredNumber = "";
        }
    }

    /*
        Prepare UI
    */
    public void configureDialogState() {

        dialogState.progressVisible.set(false);
        dialogState.primaryButtonVisible.set(true);
        // Button and message texts come from string resources through the activity captured in the
        // constructor.
        dialogState.primaryButtonText.set(activity.getResources().getString(R.string.phone_call_add_new_number_dialog_accept_button));
        // Starts hidden and NEUTRAL, so nothing looks accepted until onTextChangingBefore sees a
        // matching number.
        dialogState.closeButtonVisible.set(false);
        dialogState.dialogStyle.set(ScanDialogState.DialogButton.NEUTRAL.ordinal());
        dialogState.secondaryButtonVisible.set(true);
        dialogState.secondaryButtonText.set(activity.getResources().getString(R.string.phone_call_add_new_number_dialog_cancel_button));
        dialogState.iconRes.set(R.drawable.ic_launcher);
        dialogState.messageText.set(activity.getResources().getString(R.string.phone_call_add_new_number_dialog_description));
        dialogState.emailVisible.set(true);
        dialogState.inputEnabled.set(true);
        dialogState.contentGravity.set(ScanDialogState.DialogButton.WHITEMARK.ordinal());
    }

    /*
    *   Notify the fragment by using the listener
    * */
    private void notifyListener(FragmentResults.FragmentResult result) {
        if (null != listener) {
            Bundle params = new Bundle();
            // Every result carries genericBooleanValue set to true, and the result is passed to
            // the listener as the enum's ordinal.
            params.putBoolean(FragmentResults.genericBooleanValue, true);
            listener.onFragmentResult(result.ordinal(), params);
        }
    }
}
