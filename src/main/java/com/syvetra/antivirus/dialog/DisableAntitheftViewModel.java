/*
 * View model for a dialog that turns anti-theft off only after the account password is checked.
 * onCreate creates a ScanDialogState and draws the form. onResume switches to the progress view
 * and starts CheckCredentialsTask, which logs in off the main thread and, on success, disables
 * anti-theft there. Its onPostExecute then either redraws the form with an error or reports
 * success and dismisses. onPause reports a deactivation error and dismisses; the password comes
 * only from text edits, while the email is reloaded from the activation fragment on each redraw.
 */
package com.syvetra.antivirus.dialog;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.syvetra.antitheft.AntitheftActivationFragment;
import com.syvetra.antitheft.AntitheftManager;
import com.syvetra.antitheft.LoginManager;
import com.syvetra.antivirus.dialogstate.ScanDialogState;
import com.syvetra.license.LicenseUtils;
import com.syvetra.pandaav.FragmentResults;
import com.syvetra.pandaav.FragmentResultCallback;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pcop.R;
import com.syvetra.ui.base.BaseScreen;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;

public class DisableAntitheftViewModel extends BaseScreen {


    public static final String LISTENER_KEY="LISTENER";
    
    private static final String LOG_TAG = "DialogDisableAntitheftViewModel";
    private Activity activity = null;

    private DialogFragment dialogFragment = null;
    ScanDialogState state = null;
    /**
     * Receives the outcome; when it is null, no result is reported at all.
     */
    FragmentResultCallback listener = null;

    private String email;
    /**
     * Null until the first text change.
     */
    private String password;


    public DisableAntitheftViewModel(DialogFragment dialogFragment,FragmentResultCallback listener) {
        activity = dialogFragment.getActivity();
        this.dialogFragment = dialogFragment;
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle data) {
        Log.i(LOG_TAG, "Initialize() -> Enter");

        state = new ScanDialogState();

        state.onStart();

        resultData.set(state);

        updateState(ViewState.INIT);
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

    /* Cancel */
    @Override
    public void onPause() {
        Analytics.sendEvent("AntiTheft", "Deactivate_Cancel", "");
        // Cancelling reports ANTITHEFT_DEACTIVATION_ERROR. Failed logins report nothing and keep
        // the dialog open instead.
        notifyListener(FragmentResults.FragmentResult.ANTITHEFT_DEACTIVATION_ERROR);

        dialogFragment.dismiss();

    }

    /* Disable anti-theft */
    @Override
    public void onResume() {

        Log.i(LOG_TAG, "validate onClick");
        Analytics.sendEvent("AntiTheft", "Deactivate", "");

        // The progress view goes up before the task starts, which hides both buttons while the
        // check runs.
        updateState(ViewState.PROGRESS);
        // The task copies the current email and password, so typing after this point does not
        // change the request.
        new CheckCredentialsTask(email,password).execute(0);
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Events
    ///////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onTextChanging(CharSequence text, int start, int before, int count) {
        super.onTextChanging(text,start,before,count);
        // Each edit replaces the stored password with the full current text.
        password = text.toString();
    }



    /////////////////////////////////////////////////////////////////////////////////////////
    // State
    /////////////////////////////////////////////////////////////////////////////////////////

    public void updateState(ViewState viewState){



        // Any state other than PROGRESS rebuilds the whole form, so an error shows the buttons and
        // fields again. PROGRESS turns the progress view on, hides both buttons and leaves
        // everything else as it was.
        if(viewState!= ViewState.PROGRESS){

            state.progressVisible.set(Boolean.FALSE);

            state.primaryButtonVisible.set(Boolean.TRUE);
            state.primaryButtonText.set(activity.getResources().getString(R.string.settings_antitheft_cancel_button));

            state.secondaryButtonVisible.set(Boolean.TRUE);
            state.secondaryButtonText.set(activity.getResources().getString(R.string.settings_antitheft_deactivate_button));

            state.iconRes.set(R.drawable.event_antitheft);

            if(viewState==ViewState.INVALID_CREDENTIALS) {
                state.messageText.set(activity.getResources().getString(R.string.antitheft_stepbystep_account_login_description_error_password));
            }else if(viewState==ViewState.GENERIC_ERROR) {
                state.messageText.set(activity.getResources().getString(R.string.antitheft_stepbystep_account_login_description_error));
            }else{
                state.messageText.set(activity.getResources().getString(R.string.settings_antitheft_deactivate_text));
            }

            state.emailVisible.set(Boolean.TRUE);
            state.emailHint.set(activity.getResources().getString(R.string.my_acc_prompt_email));
            // Update the email
            email=AntitheftActivationFragment.getAccountEmail();
            state.emailText.set(email);

            // Only visibility and hint are set for the password; passwordText is not touched here.
            state.passwordVisible.set(Boolean.TRUE);
            state.passwordHint.set(activity.getResources().getString(R.string.my_acc_prompt_password));


        }else{
            // Show login progress
            state.progressVisible.set(Boolean.TRUE);
            state.progressText.set(activity.getResources().getString(R.string.shop_message_progress_generic));
            state.primaryButtonVisible.set(Boolean.FALSE);
            state.secondaryButtonVisible.set(Boolean.FALSE);

        }

    }


    /////////////////////////////////////////////////////////////////////////////////////////
    // Private classes
    /////////////////////////////////////////////////////////////////////////////////////////


    private class CheckCredentialsTask extends AsyncTask<Integer, Void, Integer> {

        String email;
        String password;

        public CheckCredentialsTask(String email, String password) {
            super();

            this.email = email;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            Log.i(LOG_TAG,
                    "CheckCredentialsAsyncTask PreExecute");

        }

        @Override
        protected Integer doInBackground(Integer... params) {

            // 0 means deactivated, 1 means wrong email or password, and 2 means any other failure;
            // handleResult maps these codes back to view states.
            Integer result = 0;

            Log.i(LOG_TAG,
                    "CheckCredentialsAsyncTask doInBackground");


            // Try to log in and get a token
            LoginManager loginManager = new LoginManager();

            // login runs on the AsyncTask background thread, so it can block without freezing the
            // dialog.
            LoginManager.LoginResult loginResult = loginManager.login(email,password);

            // Success needs a non-null result that carries a token. Otherwise a status of
            // INVALID_CREDENTIALS gives 1, and anything else, including a null result, gives 2.
            if((loginResult!=null) && (loginResult.token!=null)){
                Log.i(LOG_TAG,
                        "Credentials validated OK");
                // Everything is ok
                // Update LicenseUtils data w/ user data
                if (LicenseUtils.getInstance().hasMyAccount(App.getAppContext()) == false) {
                    LicenseUtils.getInstance().setEmail(email);
                }

                // Anti-theft is disabled here on the background thread, before onPostExecute
                // reports success.
                AntitheftManager.getInstance().setEnabled(false);

            }else if((loginResult!=null) && (loginResult.status.equals(LoginManager.LoginStatus.INVALID_CREDENTIALS)))
            {
                Log.i(LOG_TAG,
                        "Invalid credentials");
                // Email or password are wrong
                result = 1;
            }else
            {
                // There was an error login
                Log.i(LOG_TAG,
                        "Generic error ");
                result = 2;
            }

            return result;
        }

        /*(non-Javadoc
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the main thread, so the view state and the dialog can be changed here.
            handleResult(result);
        }


        protected void handleResult(Integer result) {

            // doInBackground returns only 0, 1 or 2, so every result either redraws the form or
            // closes the dialog.
            if (result != 0) {
                if (result == 1) {
                    // Invalid credentials
                    updateState(ViewState.INVALID_CREDENTIALS);
                } else if (result == 2) {
                    // Generic error
                    updateState(ViewState.GENERIC_ERROR);
                }

            } else {
                // Success reports ANTITHEFT_DEACTIVATED_OK and closes the dialog; the failures
                // above keep it open with an error message.
                notifyListener(FragmentResults.FragmentResult.ANTITHEFT_DEACTIVATED_OK);
                dialogFragment.dismiss();
            }

        }


    }

    /**
     * INIT and the two error states all redraw the full form and differ only in the message;
     * PROGRESS is the only partial update.
     */
    private enum ViewState{
        INIT,PROGRESS, INVALID_CREDENTIALS, GENERIC_ERROR;
    }


    /**
     * The enum's ordinal is sent as the request code, so reordering FragmentResult changes what
     * listeners receive. The bundle carries genericBooleanValue as true whatever the result.
     */
    private void notifyListener(FragmentResults.FragmentResult result){
        // Notify the result

        if (listener != null) {
            Bundle resultData = new Bundle();

            resultData.putBoolean(FragmentResults.genericBooleanValue,true);

            listener.onFragmentResult(result.ordinal(), resultData);
        }


    }
}
