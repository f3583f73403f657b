/*
 * Asks the user for account credentials and reports the outcome as APP_LOCK_ACCOUNT_LOGIN_RESULT,
 * with genericBooleanValue true or false, to the listener set through onItemSelected. Title and
 * description come from the argument extras; the email is prefilled from the stored account email.
 * Validate starts CheckCredentialsTask, which hides the buttons, runs LoginManager.login off the
 * main thread and then either shows an error in the description area or records the email and
 * reports success. Cancel reports false at once.
 */
package com.syvetra.applock;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvetra.antitheft.AntitheftActivationFragment;
import com.syvetra.antitheft.LoginManager;
import com.syvetra.license.LicenseUtils;
import com.syvetra.pandaav.FragmentResults;
import com.syvetra.pandaav.FragmentResults.FragmentResult;
import com.syvetra.pandaav.ItemCallback;
import com.syvetra.pandaav.FragmentResultCallback;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.ViewAnimations;

public class GenericLoginFragment extends Fragment implements ItemCallback
{
    /**
     * Argument keys read in onCreateView; when a key is absent, the layout's own text stays.
     */
    public final static String EXTRA_LOGIN_TITLE = "com.syvetra.genericlogintitleextra";
    public final static String EXTRA_LOGIN_DESCRIPTION = "com.syvetra.genericlogindescriptionextra";

    private static final String LOG_TAG = "FragmentGenericLogin";
    private FragmentResultCallback resultListener = null;
    private View rootView = null;


    /**
     * Fields so the credentials task can hide and restore the buttons and restyle the description
     * after the view is built.
     */
    Button    positiveButton;
    Button    negativeButton;
    Button    newAccountButton;
    EditText  emailField;
    TextView  descriptionView;
    TextView  titleView;


    String loginTitle = null;
    String loginDescription = null;


    public GenericLoginFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.i(LOG_TAG, "onCreateView");

        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.generic_login_layout, container, false);


        // Arguments are read before bindViews, because bindViews applies loginTitle and
        // loginDescription only when they are non-null.
        Bundle infoBundle = this.getArguments();

        if (infoBundle != null)
        {
            loginTitle = infoBundle.getString(EXTRA_LOGIN_TITLE, null);
            loginDescription = infoBundle.getString(EXTRA_LOGIN_DESCRIPTION, null);
        }

        bindViews( rootView );

        return rootView;
    }

    @Override
    public void onItemSelected( FragmentResultCallback listener )
    {
        resultListener = listener;
    }

    private void bindViews( View MyView)
    {
        titleView = (TextView) MyView.findViewById(R.id.generic_login_title);
        if (loginTitle != null)
        {
            titleView.setText(loginTitle);
        }

        descriptionView = (TextView) MyView.findViewById(R.id.generic_login_description);
        if (loginDescription != null)
        {
            descriptionView.setText(loginDescription);
        }

        // Despite its name, this flag only decides whether the new-account button shows: false
        // reveals it.
        boolean isPositiveButtonNeeded = true;
        emailField = (EditText) MyView.findViewById(R.id.generic_login_email);

        String email = AntitheftActivationFragment.getAccountEmail();
        emailField.setText(email, TextView.BufferType.NORMAL);

        // Email can only be edited when none is known yet
        if (!email.isEmpty() || LicenseUtils.getInstance().hasMyAccount( App.getAppContext()))
        {
            emailField.setEnabled( false );
        }
        else
        {
            emailField.setEnabled( true );
            isPositiveButtonNeeded = false;
        }


        positiveButton = (Button) MyView.findViewById(R.id.generic_login_positiveAction);
        positiveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
                {
                Log.i(LOG_TAG, "validate onClick");
                    // The email and password are read when the tap happens, so text typed after
                    // bindViews is used.
                    emailField = (EditText) getView().findViewById(R.id.generic_login_email);
                EditText passField = (EditText) getView().findViewById(R.id.generic_login_pass);
                CheckCredentialsTask checkCredentialsTask = new CheckCredentialsTask( emailField.getText().toString(), passField.getText().toString() );
                checkCredentialsTask.execute( 0 );
                }
        });

        negativeButton = (Button) MyView.findViewById(R.id.generic_login_negativeAction);
        negativeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i(LOG_TAG, "cancel onClick");
                // Cancel reports false; the main fragment answers that by returning to PIN entry.
                finishWithResult(FragmentResult.APP_LOCK_ACCOUNT_LOGIN_RESULT, false);

            }
        });

        newAccountButton = (Button) MyView.findViewById(R.id.generic_login_newAccountAction);
        newAccountButton.setVisibility((isPositiveButtonNeeded) ? View.GONE : View.VISIBLE);
        // Hands the key CreateIdpAccount to CommonUtils.launchUrl; this fragment reports no result
        // for it.
        newAccountButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i(LOG_TAG, "Create account click");
                CommonUtils.launchUrl(App.getAppContext(), "CreateIdpAccount", null, null);
            }
        });

    }

    /**
     * Nothing is reported while no listener is set.
     */
    private void finishWithResult( FragmentResult result, boolean success )
    {
        if (resultListener != null)
        {
            Bundle data = new Bundle();

            data.putBoolean(FragmentResults.genericBooleanValue, success);
            resultListener.onFragmentResult(result.ordinal(), data);

        }
    }

    @Override
    public void onDestroyView()
    {
        Log.i(LOG_TAG, "onDestroyView");

        super.onDestroyView();

    }


    /**
     * Codes passed from the background step to showResult: 0 means valid credentials, 1 means
     * invalid credentials, 2 means any other failure, including a null login result.
     */
    private class CheckCredentialsTask extends AsyncTask<Integer, Void, Integer> {

        ProgressBar progressBar;
        /**
         * Task's own reference to the validate button, fetched in onPreExecute; showResult uses it
         * to make the button visible again.
         */
        Button positiveButton;
        String email;
        String password;

        public CheckCredentialsTask( String email, String password )
        {
            super();
            this.email = email;
            this.password = password;
        }

        /**
         * Runs on the main thread before the login, hiding both buttons so no second task or
         * cancel can start while the request is pending.
         */
        @Override
        protected void onPreExecute() {
            Log.i(LOG_TAG, "CheckCredentialsAsyncTask PreExecute");

            positiveButton = (Button) getView().findViewById(R.id.generic_login_positiveAction);
            positiveButton.setVisibility(View.GONE);

            negativeButton.setVisibility(View.GONE);

            showProgress(true);
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return checkCredentials(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            showResult(result);
        }

        /**
         * A token in the result is what counts as success. Without a token, an INVALID_CREDENTIALS
         * status gives 1 and everything else gives 2.
         */
        protected Integer checkCredentials(Integer... params)
        {
            Log.i(LOG_TAG, "CheckCredentialsAsyncTask doInBackground");

            Integer result = 0;

            LoginManager loginManager = new LoginManager();

            LoginManager.LoginResult loginResult = loginManager.login(email, password);

            if ((loginResult != null)&&(loginResult.token != null))
            {
                Log.i(LOG_TAG, "Credentials validated OK");
                result = 0;

                // The email is recorded only when no account is linked yet, so an existing link is
                // never replaced.
                if (!LicenseUtils.getInstance().hasMyAccount( App.getAppContext() ))
                {
                    // No account already associated, can associate it
                    LicenseUtils.getInstance().setEmail(email);
                }

            }
            else if ((loginResult != null)&&(loginResult.status.equals(LoginManager.LoginStatus.INVALID_CREDENTIALS)))
            {
                Log.i(LOG_TAG, "Invalid credentials");
                result = 1;
            }
            else
            {
                Log.i(LOG_TAG, "Generic error ");
                result = 2;
            }

            return result;

        }

        /**
         * Runs on the main thread. It restores both buttons and hides the progress indicator
         * before branching, so they come back on every outcome.
         */
        protected void showResult(Integer result)
        {

            positiveButton.setVisibility(View.VISIBLE);

            negativeButton.setVisibility(View.VISIBLE);

            showProgress(false);

            if (result != 0)
            {
                // Errors restyle the description area in place with an error background and text
                // style; these are not undone when the user retries.
                descriptionView.setBackgroundResource(R.color.antitheft_error_bg);
                descriptionView.setTextAppearance(App.getAppContext(), R.style.HighTextStyleLight);

                if (result == 1)
                {
                    descriptionView.setText(R.string.antitheft_stepbystep_account_login_description_error_password );
                }
                else if (result == 2)
                {
                    descriptionView.setText(R.string.antitheft_stepbystep_account_login_description_error);
                }

            }
            else
            {
                // Login was OK, try to update configuration
                if (!LicenseUtils.getInstance().hasMyAccount( App.getAppContext() ))
                {
                    // No account already associated, can associate it
                    LicenseUtils.getInstance().setEmail(email);
                }


                // Only the success path reports to the listener; after an error the screen stays
                // for another try.
                finishWithResult( FragmentResult.APP_LOCK_ACCOUNT_LOGIN_RESULT, true );

            }

        }

    }

    /**
     * Besides toggling and animating the progress view, this also hides the validate button while
     * progress shows and reveals it when progress stops.
     */
    private void showProgress(boolean show)
    {
        View progressBar  = rootView.findViewById(R.id.generic_login_image_progressBar);

        if (show)
        {
            progressBar .setVisibility(View.VISIBLE);
            ViewAnimations.startProgressRotation(progressBar );

        }
        else
        {
            progressBar.setVisibility(View.GONE);
            ViewAnimations.stopAnimation(progressBar);
        }

        rootView.findViewById(R.id.generic_login_positiveAction).setVisibility(show ? View.GONE : View.VISIBLE);
    }
}
