/*
 * Shows the account login and validation screen and reports its outcome. onCreateView reads the
 * arguments, binds views, inflates a promo or activation header and opens either the login form or
 * the status panel. A login click validates the input, shows the progress panel and runs
 * MyAccountLoginTask. The task snapshots the fields on the UI thread, calls the account web
 * service in the background and maps the result code to a panel or to finishFlow. showLayout keeps
 * one of three panels visible and fills the status panel from the shared activationResult.
 * finishFlow hands results to the navigator set by onItemSelected.
 */
package com.syvetra.myaccount;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvetra.license.LicenseUtils;
import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.pandaav.FragmentResults;
import com.syvetra.pandaav.ItemCallback;
import com.syvetra.pandaav.MainActivity;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaav.FragmentResultCallback;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.FontManager;
import com.syvetra.utils.ProductStrings;
import com.syvetra.utils.ViewAnimations;

import java.util.Locale;

public class MyAccountMainFragment extends Fragment implements ItemCallback {

    public final static String TAG = "FragmentMyAccountMain";

    /* arguments to fragment*/
    public final static String SHOW_PROMO_KEY = "SHOW_PROMO";
    /**
     * When true in the arguments, the screen opens on the status panel in the reserved state
     * instead of on the login form.
     */
    public final static String SHOW_VALIDATION_REMINDER_KEY = "SHOW_VALIDATION_REMINDER";
    /**
     * Fragment name passed on to the navigator only when the flow finishes with success and the
     * name is non-empty.
     */
    public final static String FRAGMENT_TO_SHOW_WHEN_CREATED_KEY = "FRAGMENT_TO_SHOW_WHEN_CREATED";

    /**
     * Set from getActivity in onCreateView and passed to the web service calls made on the
     * background thread.
     */
    Context context;
    ViewGroup container;

    private boolean showPromo = false;
    /**
     * Read by showLayout to choose the status panel's texts. Starts as NO_ERROR, is set to the
     * reserved state by the reminder argument, and is overwritten by every login result.
     */
    private MyAccountWs.ResultCode activationResult = MyAccountWs.ResultCode.NO_ERROR;

    private String fragmentToShowWhenCreated = null;

    /**
     * Null until onItemSelected runs; while null, finishFlow starts MainActivity instead of
     * reporting a result.
     */
    FragmentResultCallback navigator;

    private EditText emailField;
    private EditText passwordField;
    private TextView titleText;
    private TextView descriptionText;
    private View rememberLaterLink;
    private TextView secondaryText;
    private TextView thirdText;
    private ImageView errorImage;
    private View errorCircle;
    private View loginButton;

    private View headerView;
    private View progressLayout;
    private View loginLayout;
    private View genericLayout;
    private View editAddressLayout;
    private View progressBar;
    private View retryButton;
    private View retryLaterButton;
    private View errorSupportLayout;
    private TextView addressText;
    private TextView contentText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.container = container;
        View rootView = inflater.inflate(R.layout.fragment_my_account_main, container, false);

        boolean showReminder = false;
        Bundle extras = getArguments();
        if (null != extras){
            showPromo = extras.getBoolean(SHOW_PROMO_KEY, false);
            fragmentToShowWhenCreated = extras.getString(FRAGMENT_TO_SHOW_WHEN_CREATED_KEY);
            showReminder = extras.getBoolean(SHOW_VALIDATION_REMINDER_KEY, false);
            // The reserved state makes the status panel show the pending-validation texts and the
            // change-address link.
            if (showReminder){
                activationResult = MyAccountWs.ResultCode.RESERVE_MYACCOUNT_RESERVED;
            }
        }
        Log.d(TAG, "Fragment MyAccount. Show promo flag: " + showPromo);

        context = getActivity();

        // bindViews must run before showLayout, which uses the bound panels and text views.
        bindViews(rootView);

        setupHeader(rootView, showPromo);

        // For example, arguments with the reminder flag open the status panel, while no arguments
        // or no flag open the login form.
        View view = showReminder ? genericLayout : loginLayout;
        showLayout(view);

        // Fonts are applied after the header stub is inflated, so the header's text views are
        // styled too.
        applyViewStyle(getActivity().getApplicationContext(), rootView);


        //Marketing tracking
        if (true == MarketingAnalyticsManager.getInstance().isEnabled()){
            // A feature-view event labelled MyAccount is sent only when marketing analytics is
            // enabled.
            String myAccount = "MyAccount";
            Bundle bundleNewFeature = new Bundle();
            bundleNewFeature.putString(AnalyticsTracker.UserProperty.PROPERTY_FEATURE.getLabel(), myAccount);
            MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_VIEW_FEATURE, bundleNewFeature);
        }

        return rootView;
    }

    private void setupHeader(View rootView, boolean showPromo) {
        ViewStub stub = (ViewStub)rootView.findViewById(R.id.stub);
        // The promo argument picks which header layout replaces the stub.
        int layoutToInflate = showPromo ? R.layout.fragment_license_header_promo : R.layout.fragment_license_header_activation;
        stub.setLayoutResource(layoutToInflate);

        headerView = stub.inflate();

        rootView.findViewById(R.id.accountRoot_Layout);

        // Set the header title
        TextView activationText = (TextView) headerView.findViewById(R.id.activation_text);
        // The title is set only if the inflated header contains a view with this id.
        if (null != activationText) {

            activationText.setText(ProductStrings.getInstance().getString(R.string.my_acc_panda_account_view_title));
        }
    }

    private void applyViewStyle(Context context, View view) {
        // Apply custom fonts to the view hierarchy
        FontManager.applyFonts(context, view);
    }

    /**
     * Runs on a login or retry click. An invalid email or an empty visible password only shows a
     * bold error and keeps the form. Otherwise the progress panel is shown and a new login task
     * starts.
     */
    private void attemptLogin(){

        Log.i(TAG, "Login button click");
        CommonUtils.hideKeyboard(emailField.getWindowToken(),getActivity());

        // Check email validation
        if (!Patterns.EMAIL_ADDRESS.matcher(emailField.getText()).matches()){
            // Validation stops at the first failure, so a bad email is reported even when the
            // password is also empty.
            descriptionText.setText(R.string.my_acc_error_email);
            descriptionText.setTypeface(null, Typeface.BOLD);

        } else  {
            // Check password validation
            if ((passwordField.getVisibility() == View.VISIBLE) && (passwordField.getText().length() <= 0)){
                descriptionText.setText(R.string.my_acc_error_login);
                descriptionText.setTypeface(null, Typeface.BOLD);
            }
            else {
                //There are no errors. Proceed with login
                showLayout(progressLayout);


                // A fresh task is created for each attempt because an AsyncTask instance can be
                // executed only once.
                new MyAccountLoginTask().execute(0);

            }
        }
    }

    private void bindViews(View view) {

        emailField = (EditText) view.findViewById(R.id.email);
        passwordField = (EditText) view.findViewById(R.id.pass);
        titleText = (TextView) view.findViewById(R.id.titleText);
        descriptionText = (TextView) view.findViewById(R.id.descriptInfo);
        rememberLaterLink = view.findViewById(R.id.linkRemenberLater);
        loginButton = view.findViewById(R.id.login_button);
        secondaryText = (TextView) view.findViewById(R.id.secondaryText);
        thirdText = (TextView) view.findViewById(R.id.thirdText);
        errorImage = (ImageView) view.findViewById(R.id.imgError);
        errorCircle = view.findViewById(R.id.circleBackgroundImgError);

        progressLayout = view.findViewById(R.id.progressLayout);
        loginLayout = view.findViewById(R.id.loginLayout);
        genericLayout = view.findViewById(R.id.genericLayout);
        editAddressLayout = view.findViewById(R.id.layout_edit_account_address);
        addressText = (TextView) view.findViewById(R.id.edit_account_address_text);
        progressBar = view.findViewById(R.id.myaccount_progressbar_custom);
        retryButton = view.findViewById(R.id.retryButton);
        retryLaterButton = view.findViewById(R.id.retryLaterBtn);
        errorSupportLayout = view.findViewById(R.id.error_support_help_layout);
        contentText = (TextView) view.findViewById(R.id.myaccount_content_text);

        // Prefills the email from the license, falling back to the device account email when that
        // is null or empty.
        String email = LicenseUtils.getInstance().getEmail(App.getAppContext());
        if ((email == null) || (email.length() <= 0)){
            email = CommonUtils.getAccountEmail(getActivity());
        }
        emailField.setText(email);

        // Listen to login button
        if (loginButton != null) {
            // The optional buttons and links are wired only when the layout contains them.
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attemptLogin();
                }
            });
        }

        // Listen to retry later button
        if (retryLaterButton != null) {
            // Retry-later and remember-later both end the flow with success false, so no follow-up
            // fragment is passed on.
            retryLaterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishFlow(FragmentResults.FragmentResult.MY_ACCOUNT_FINISH, false);

                }
            });
        }

        // Listen to retry button
        if (retryButton != null) {
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retries with whatever email and password the fields hold now, going through
                    // the same validation.
                    attemptLogin();
                }
            });
        }

        // Listen to remember later link
        rememberLaterLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishFlow(FragmentResults.FragmentResult.MY_ACCOUNT_FINISH, false);
            }
        });

        // Listen to change account link
        if (addressText != null) {
            addressText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Returns to the login form so another email can be entered.
                    showLayout(loginLayout);
                }
            });
        }

        // Listen to support link
        if (contentText != null) {
            contentText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   // Reports the support result instead of the finish result, with success false.
                   finishFlow(FragmentResults.FragmentResult.MY_ACCOUNT_ERROR_SUPPORT, false);
                }
            });
        }

    }

    /**
     * With a navigator, reports the result ordinal and the success flag through onFragmentResult. The
     * follow-up fragment name is added only on success and only when non-empty. Without a
     * navigator, MainActivity is started instead. Exceptions are logged, not rethrown.
     */
    private void finishFlow(FragmentResults.FragmentResult result, boolean success){
        // Notify finish
        try {
            if (null != navigator) {
                Bundle bundle = new Bundle();
                bundle.putBoolean(FragmentResults.genericBooleanValue, success);
                if (success){
                    if ((null != fragmentToShowWhenCreated) && (fragmentToShowWhenCreated.length() > 0)) {
                        Log.d(TAG,"onFinish: Fragment to launch after account created: " + fragmentToShowWhenCreated);
                        bundle.putString(FragmentResults.fragmentToLaunchAfterwards, fragmentToShowWhenCreated);
                    }
                }
                navigator.onFragmentResult(result.ordinal(),bundle) ;
            }
            else{
                startActivity(new Intent(App.getAppContext(), MainActivity.class));
            }
        } catch (Exception e) {
            com.syvetra.pandaavapi.utils.Log.exception(e);
        }
    }

    /**
     * Performs one login attempt. onPreExecute copies the field values on the UI thread,
     * doInBackground works only on those copies, and onPostExecute applies the result on the UI
     * thread.
     */
    private class MyAccountLoginTask extends AsyncTask<Integer, Void, MyAccountWs.ResultCode> {

        private String email = "";
        private String password= "";
        private int passwordVisibility= View.VISIBLE;
        /**
         * A new result holder is created for each attempt and given to the web service call.
         */
        private MyAccountResult callback;

        // Automatically called by this.execute()
        @Override
        protected MyAccountWs.ResultCode doInBackground(Integer... arg0) {
            return performLogin(arg0);
        }

        // Called on the UI thread with the login result
        @Override
        protected void onPostExecute(MyAccountWs.ResultCode result) {
            handleResult(result);
        }

        protected void handleResult(MyAccountWs.ResultCode result){

            // Stored before any showLayout call because showLayout reads it to fill the status
            // panel.
            activationResult = result;

            //Default layout is login. It can change depending on the result of account creation
            showLayout(loginLayout);

            // The showLayout(loginLayout) call above resets the panels and the description, so
            // each case only changes what differs from the login form. For example, LOGINFAILED
            // stays on the form with a bold error.
            switch(activationResult){

                case ACTIVATE_MYACCOUNT_LOGINFAILED:
                    descriptionText.setText(R.string.my_acc_error_login);
                    descriptionText.setTypeface(null, Typeface.BOLD);
                    break;
                case RESERVE_MYACCOUNT_ACTIVATEDACCOUNTEXISTS:
                    descriptionText.setText(R.string.my_acc_account_exist);
                    descriptionText.setTypeface(null, Typeface.BOLD);
                    // Revealing the password makes the next attempt require one and send it
                    // through reserveAccount.
                    passwordField.setVisibility(View.VISIBLE);
                    break;
                case RESERVE_MYACCOUNT_RESERVED:
                case RESERVE_MYACCOUNT_RESERVEDAGAIN:
                case RESERVE_MYACCOUNT_RESERVATIONCHANGED:
                case RESERVE_MYACCOUNT_OTHERRESERVATIONEXISTS:
                    showLayout(genericLayout);
                    break;
                case ACTIVATE_MYACCOUNT_OK:
                    // Only this code ends the flow with success, which forwards the follow-up
                    // fragment name.
                    finishFlow(FragmentResults.FragmentResult.MY_ACCOUNT_FINISH, true);
                    break;
                default:
                    // Any other code, including ERROR_GENERIC, shows the status panel, whose
                    // default branch shows the generic error and the support link.
                    showLayout(genericLayout);
                    break;

            }
        }


        protected MyAccountWs.ResultCode performLogin(Integer... arg0) {

            Log.d(TAG, "doInBackground: Log in MyAccount. Dependency: startPromoActivationAsync");
            // Stays ERROR_GENERIC when no activation code is stored, so no request is sent and the
            // status panel shows the generic error.
            MyAccountWs.ResultCode result = MyAccountWs.ResultCode.ERROR_GENERIC;
            SettingsManager settings = new SettingsManager(App.getAppContext());
            String activationCode = settings.getConfigString(PreferenceKeys.licenseActivationCode, "");
            if (activationCode.length() > 0) {
                MyAccountRequest myAccountRequest = new MyAccountRequest();

                //Add activation code
                myAccountRequest.setField(MyAccountRequest.Field.ACTIVATION_CODE, activationCode);

                //Add email
                myAccountRequest.setField(MyAccountRequest.Field.EMAIL, email);

                //Add computer Id
                myAccountRequest.setField(MyAccountRequest.Field.COMPUTER_ID, CommonUtils.getAndroidId(App.getAppContext()));

                //Add country Code
                myAccountRequest.setField(MyAccountRequest.Field.COUNTRY, CommonUtils.getCountryCode(App.getAppContext()));

                // Culture is the language plus the country when one exists: Spanish in Spain gives
                // es-ES, and a locale with no country gives just es.
                Locale locale = App.getAppContext().getResources().getConfiguration().locale;
                String curLanguage = locale.getLanguage();
                String curCountry = locale.getCountry();
                String culture = curLanguage + "";
                if ((curCountry != null) && (curCountry.length() != 0)) {
                    culture = culture + "-" + curCountry;
                }

                //Add culture
                myAccountRequest.setField(MyAccountRequest.Field.CULTURE, culture);

                callback = new MyAccountResult();
                // The visibility captured in onPreExecute picks the call: a visible field sends
                // the password to reserveAccount, and a hidden one calls associateAccount without
                // it.
                if (passwordVisibility == View.VISIBLE) {
                    myAccountRequest.setField(MyAccountRequest.Field.PASSWORD, password);
                    result = MyAccountWs.reserveAccount(context, myAccountRequest, callback);
                } else {
                    result = MyAccountWs.associateAccount(context, myAccountRequest, callback);
                }
            }

            Log.d(TAG, "doInBackground: Log in MyAccount Ended. Dependency: startPromoActivationAsync");

            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            email = emailField.getText().toString();
            password = passwordField.getText().toString();
            passwordVisibility = passwordField.getVisibility();
        }
    }

    @Override
    public void onItemSelected(FragmentResultCallback navigator){
        this.navigator = navigator;
    }

    /**
     * Matches the argument by identity against the three panels: the match is made visible and the
     * others gone, so any other object hides all three. It also resets the description, starts or
     * stops the spinner and, for the status panel, fills the texts from activationResult.
     */
    private void showLayout(Object view) {

        Log.d(TAG, "ShowLayout: Enter with: " + (view != null ? view.getClass().getSimpleName() : "null"));
        progressLayout.setVisibility(view == progressLayout ? View.VISIBLE : View.GONE);
        loginLayout.setVisibility(view == loginLayout ? View.VISIBLE : View.GONE);
        genericLayout.setVisibility(view == genericLayout ? View.VISIBLE : View.GONE);
        // The support block is hidden on every call and shown again only by the status panel's
        // generic-error branch.
        errorSupportLayout.setVisibility(View.GONE);

        if (view == loginLayout){
            // The promo text replaces the account description only on the login form and only when
            // the promo argument was set.
            descriptionText.setText(ProductStrings.getInstance().getString(showPromo ? R.string.license_promo_text : R.string.my_acc_account_panda_descript));
        }
        else{
            descriptionText.setText(ProductStrings.getInstance().getString(R.string.my_acc_account_panda_descript));
        }

        if (view == progressLayout){
            ViewAnimations.startProgressRotation(progressBar);
        }
        else{
            ViewAnimations.stopAnimation(progressBar);
        }

        if (view == genericLayout) {

            // OTHERRESERVATIONEXISTS hides the image but leaves the edit-address link as it was.
            // The reserved states show the activation image and that link. Anything else shows the
            // generic error with the support block.
            switch(activationResult){
                case RESERVE_MYACCOUNT_OTHERRESERVATIONEXISTS:
                    titleText.setText(R.string.my_acc_validate_account);
                    secondaryText.setText(R.string.my_acc_send_email);
                    thirdText.setText(emailField.getText());
                    errorImage.setVisibility(View.GONE);
                    errorCircle.setVisibility(View.GONE);
                    break;
                case RESERVE_MYACCOUNT_RESERVED:
                case RESERVE_MYACCOUNT_RESERVEDAGAIN:
                case RESERVE_MYACCOUNT_RESERVATIONCHANGED:
                    titleText.setText(R.string.my_acc_validate_account_pending);
                    secondaryText.setText(R.string.my_acc_send_email);
                    thirdText.setText(emailField.getText());
                    errorImage.setImageResource(R.drawable.antitheft_account_activation);
                    errorImage.setVisibility(View.VISIBLE);
                    errorCircle.setVisibility(View.VISIBLE);
                    editAddressLayout.setVisibility(View.VISIBLE);
                    break;
                default:
                    titleText.setText(R.string.my_acc_error_generic_title);
                    secondaryText.setText(R.string.my_acc_error_generic_descript);
                    thirdText.setText("");
                    errorImage.setImageResource(R.drawable.error_generic);
                    errorImage.setVisibility(View.VISIBLE);
                    errorCircle.setVisibility(View.GONE);
                    editAddressLayout.setVisibility(View.GONE);
                    errorSupportLayout.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }


    /**
     * A screen view is sent on every start, not only the first.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Send a screen view.
        Analytics.sendScreenView("MyAccount");

    }
}
