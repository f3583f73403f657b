/*
 * Runs a step-by-step anti-theft activation wizard inside one fragment, redrawing a single shared
 * layout for each step. advanceWizard inspects account, license, binding, device-admin, location
 * and photo-alert status and passes the first unmet step to setupUI. setupUI draws the page for
 * that step and reports a screen view. Pages move on in three ways: through button clicks, through
 * AssociateDeviceTask (login, account creation, device binding and device-info upload on a
 * background thread), and through the account status task and system settings screens, whose
 * results return via onMyAccountChecked and onActivityResult. The outcome goes to the listener as
 * a FragmentResult ordinal.
 */
package com.syvetra.antitheft;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvetra.firebase.FirebaseInstanceIDService;
import com.syvetra.license.LicenseUtils;
import com.syvetra.license.MyAccountCheckListener;
import com.syvetra.license.MyAccountStatusCheckTask;
import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.pandaav.FragmentResults;
import com.syvetra.pandaav.ItemCallback;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaav.FragmentResultCallback;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.FontManager;
import com.syvetra.utils.IntentsUtils;
import com.syvetra.utils.ProductStrings;
import com.syvetra.utils.ViewAnimations;
import com.syvetra.whitemark.WhiteMarkHelper;

/**
 * Holds the wizard state in the inflated view tree and the listener field rather than in a step
 * variable. Each page method rewrites the same title, description, image, login fields and three
 * buttons, so every page must set all of them or it inherits values from the page before. The
 * class is both the MyAccountCheckListener for the status task and the ItemCallback that receives
 * the result listener.
 */
public class AntitheftActivationFragment extends Fragment implements MyAccountCheckListener, ItemCallback{
    public static final String LOG_TAG = "FragmentAntitheftActivation";
    /**
     * Layout inflated in onCreateView that holds every widget of the wizard. Every page method and
     * setProgressVisible look up views here, so none of them may run before onCreateView.
     */
    private View rootView = null;
    /**
     * Application context captured in onCreateView and used for string formatting, text
     * appearances and the account status task. It is null until onCreateView runs.
     */
    private Context appContext = null;
    /**
     * Receives the wizard outcome in notifyWizardResult. It is set only through onItemSelected,
     * and while it is null the outcome is dropped.
     */
    private FragmentResultCallback listener = null;
    /**
     * Text appearance for normal step descriptions, which are paired with a transparent
     * description background.
     */
    private int highTextStyle = R.style.HighTextStyle;
    /**
     * Text appearance for error descriptions, which are paired with the antitheft_error_bg
     * background.
     */
    private int regularTitleTextStyle = R.style.RegularTitleTextStyleLight;

    /**
     * Outcome of AssociateDeviceTask. The plain values come from credentials typed on the login
     * page, and the AUTOMATIC values come from the stored login used when no email is given.
     */
    private enum LoginResult{
        LOGIN_OK,
        LOGIN_ERROR_GENERIC,
        LOGIN_ERROR_PASSWORD,
        LOGIN_AUTOMATIC_ERROR_GENERIC,
        LOGIN_AUTOMATIC_ERROR_PASSWORD
    };

    /**
     * One value for each page or terminal action of the wizard, mapped to its page in setupUI.
     * Names of these values also travel as strings through runAccountTask and come back to
     * advanceWizard, so renaming a value changes that protocol.
     */
    private enum ActivationStep{
        ACTIVATION_AT_OK,
        ACTIVATION_ENABLE_AT,
        ACTIVATION_ENABLE_AT_NO_CONNECTION,
        ACTIVATION_ENABLE_AT_ERROR_PRODUCT_ACTIVATION,
        ACTIVATION_NO_ACCOUNT,
        ACTIVATION_ACCOUNT_NOT_VALID,
        ACTIVATION_ACCOUNT_VALIDATION_ERROR,
        ACTIVATION_ACCOUNT_LOGIN,
        ACTIVATION_ACCOUNT_LOGIN_ERROR_GENERIC,
        ACTIVATION_ACCOUNT_LOGIN_ASK_CREDENTIALS,
        ACTIVATION_ACCOUNT_LOGIN_ASK_CREDENTIALS_ERROR_GENERIC,
        ACTIVATION_ACCOUNT_LOGIN_ASK_CREDENTIALS_ERROR_PASSWORD,
        ACTIVATION_ENABLE_DEVICE_ADMIN,
        ACTIVATION_ENABLE_DEVICE_ADMIN_ERROR,
        ACTIVATION_ENABLE_LOCATION,
        ACTIVATION_ENABLE_LOCATION_ERROR,
        ACTIVATION_ENABLE_PHOTO_ALERT,
        ACTIVATION_PROGRESS,
        ACTIVATION_WIZARD_EXIT,
    };

    public final static String ANTITHEFT_VISIBILITY_CHANGED_ACTION = "com.syvetra.antitheft.ANTITHEFT_FEATURE_VISIBILITY_CHANGED_INTENT";
    /**
     * Boolean fragment argument read in onCreateView. It defaults to false when the argument or
     * the whole bundle is missing.
     */
    public final static String ARG_SHOW_NEXT_STEP = "FragmentAntitheftActivation.param.ShowNextStepNeeded";

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them, so any
     * setup belongs in onCreateView or the arguments bundle.
     */
    public AntitheftActivationFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Captured before any page is drawn because the page methods format strings and apply
        // styles with this context.
        appContext = getActivity().getApplicationContext();

        rootView = inflater.inflate(R.layout.fragment_antitheft_activation, container, false);

        Bundle arguments = getArguments();
        boolean nextStepNeeded = false;
        // Fragments created without arguments have a null bundle, so the flag stays false in that
        // case.
        if ( arguments != null ){
            nextStepNeeded = arguments.getBoolean(ARG_SHOW_NEXT_STEP,false);
        }

        Log.i(LOG_TAG,"Create. Position AT wizard in the next required step: " + nextStepNeeded);

        // Reports the feature view and whether anti-theft is active, but only when marketing
        // analytics is switched on. The same active flag is sent both as an event parameter and as
        // a user property.
        if ( MarketingAnalyticsManager.getInstance().isEnabled() ) {
            Bundle bundle = new Bundle();
            bundle.putString(AnalyticsTracker.UserProperty.PROPERTY_FEATURE.getLabel(),
                    "Anti-theft-Activation");
            bundle.putBoolean(AnalyticsTracker.UserProperty.PROPERTY_ANTITHEFT_ACTIVE.getLabel(),
                    AntitheftManager.getInstance().isActive());
            MarketingAnalyticsManager.getInstance().
                    setUserProperty(
                            AnalyticsTracker.UserProperty.PROPERTY_ANTITHEFT_ACTIVE.getLabel(),
                            AntitheftManager.getInstance().isActive());
            MarketingAnalyticsManager.getInstance().
                    trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_VIEW_FEATURE, bundle);
        }

        // Before anti-theft has been enabled, the first page is always the enable page. Otherwise
        // advanceWizard picks the first unmet step. In this code the enabled flag is set only in
        // the ACTIVATION_AT_OK branch of setupUI, so pressing the enable button alone does not set
        // it.
        if ( !AntitheftManager.getInstance().isEnabled() ) {
            setupUI(ActivationStep.ACTIVATION_ENABLE_AT);
        }
        else{
            advanceWizard((String)null,(LoginResult)null);
        }
        // Despite its name, this helper applies the app fonts to the freshly inflated view tree
        // through FontManager.
        hideKeyboard(App.getAppContext(), rootView);
        return rootView;
    }

    /**
     * ItemCallback hook through which the host hands over the callback for notifyWizardResult.
     */
    @Override
    public void onItemSelected(FragmentResultCallback item ) {
        listener = item;
    }

    /**
     * Draws the page for one step, or finishes the wizard for ACTIVATION_AT_OK and
     * ACTIVATION_WIZARD_EXIT. Several pages start work as they are drawn: ACTIVATION_ACCOUNT_LOGIN
     * launches the automatic login task at once. So calling this function is not always free of
     * side effects.
     */
    private void setupUI(ActivationStep state){
        Log.i(LOG_TAG, "setupUI -> Enter with " + state);
        // The action button exists on every page, so its window token is used to close any open
        // soft keyboard before the next page replaces the login fields.
        View currentView = rootView.findViewById(R.id.at_actionButton);
        if ( currentView != null ){
            // The fragment does not have its own IBinder. Try to find another into the app
            CommonUtils.hideKeyboard(currentView.getWindowToken(), App.getAppContext());
        }

        // ACTIVATION_AT_OK is handled outside the else-if chain below and matches none of its
        // branches. It sets the anchor flag, records the wizard as completed, switches anti-theft on
        // and reports success without drawing a page.
        if ( state == ActivationStep.ACTIVATION_AT_OK ){
            // Order matters here. The anchor flag and the wizard-completed preference are written
            // before anti-theft is enabled and the listener is told. From then on
            // isPhotoAlertEnabled returns true, which hides the exit buttons on the location and
            // device-admin pages.
            AntitheftManager.getInstance().setAnchorEnabled(true);
            new SettingsManager(App.getAppContext()).setConfigBool(PreferenceKeys.antiTheftWizardCompleted, true);
            AntitheftManager.getInstance().setEnabled(true);
            Analytics.sendScreenView("Antitheft_Tutorial_Completed");
            // Accessing an enum constant through a null-typed expression is resolved statically in
            // Java, so this yields ANTITHEFT_ACTIVE_OK without dereferencing null. The same
            // pattern appears in every notifyWizardResult call.
            notifyWizardResult( ((FragmentResults.FragmentResult)null).ANTITHEFT_ACTIVE_OK );
        }

        // Each branch draws one page and sends one screen name. The boolean arguments choose
        // between the normal page and one of its error variants; for example,
        // ACTIVATION_ENABLE_AT_NO_CONNECTION becomes showEnablePage(true, false).
        if ( state == ActivationStep.ACTIVATION_PROGRESS ){
            showAutoLoginProgress();
        }
        else if (state == ActivationStep.ACTIVATION_ENABLE_AT){
            showEnablePage(false,false);
            Analytics.sendScreenView("Antitheft_Tutorial_Step_Enable");
        }
        else if (state == ActivationStep.ACTIVATION_ENABLE_AT_NO_CONNECTION){
            showEnablePage(true,false);
            Analytics.sendScreenView("Antitheft_Tutorial_Error_No_Connection");
        }
        else if (state == ActivationStep.ACTIVATION_ENABLE_AT_ERROR_PRODUCT_ACTIVATION){
            showEnablePage(false,true);
            Analytics.sendScreenView("Antitheft_Tutorial_Error_Product_No_Activated");
        }
        else if (state == ActivationStep.ACTIVATION_NO_ACCOUNT){
            showNoAccountPage();
            Analytics.sendScreenView("Antitheft_Tutorial_Step_Create_Account");
        }
        else if (state == ActivationStep.ACTIVATION_ACCOUNT_NOT_VALID){
            showAccountInvalidPage(false);
            Analytics.sendScreenView("Antitheft_Tutorial_Step_Validate_Account");
        }
        else if (state == ActivationStep.ACTIVATION_ACCOUNT_VALIDATION_ERROR){
            showAccountInvalidPage(true);
            Analytics.sendScreenView("Antitheft_Tutorial_Error_Account_Invalid");
        }
        else if (state == ActivationStep.ACTIVATION_ACCOUNT_LOGIN){
            // Drawing this page starts an AssociateDeviceTask with no email, so the stored login
            // is tried without any click.
            showAutoLoginPage(false);
            Analytics.sendScreenView("Antitheft_Tutorial_Step_Login_MyDevices_Automatic");
        }
        else if (state == ActivationStep.ACTIVATION_ACCOUNT_LOGIN_ERROR_GENERIC){
            showAutoLoginPage(true);
            Analytics.sendScreenView("Antitheft_Tutorial_Error_Automatic_Login_Generic");
        }
        else if (state == ActivationStep.ACTIVATION_ACCOUNT_LOGIN_ASK_CREDENTIALS){
            showLoginPage(false,false);
            Analytics.sendScreenView("Antitheft_Tutorial_Step_Login_MyDevices");
        }
        else if (state == ActivationStep.ACTIVATION_ACCOUNT_LOGIN_ASK_CREDENTIALS_ERROR_GENERIC){
            showLoginPage(true,false);
            Analytics.sendScreenView("Antitheft_Tutorial_Error_Login_Generic");
        }
        else if (state == ActivationStep.ACTIVATION_ACCOUNT_LOGIN_ASK_CREDENTIALS_ERROR_PASSWORD){
            showLoginPage(true,true);
            Analytics.sendScreenView("Antitheft_Tutorial_Error_Login_Password");
        }
        else if (state == ActivationStep.ACTIVATION_ENABLE_DEVICE_ADMIN){
            showDeviceAdminPage(false);
            Analytics.sendScreenView("Antitheft_Tutorial_Step_Dev_Admin");
        }
        else if (state == ActivationStep.ACTIVATION_ENABLE_DEVICE_ADMIN_ERROR){
            showDeviceAdminPage(true);
            Analytics.sendScreenView("Antitheft_Tutorial_Error_Dev_Admin_Inactive");
        }
        else if (state == ActivationStep.ACTIVATION_ENABLE_LOCATION){
            showLocationPage(false);
            Analytics.sendScreenView("Antitheft_Tutorial_Step_Location");
        }
        else if (state == ActivationStep.ACTIVATION_ENABLE_LOCATION_ERROR){
            showLocationPage(true);
            Analytics.sendScreenView("Antitheft_Tutorial_Error_Location_Inactive");
        }
        else if (state == ActivationStep.ACTIVATION_ENABLE_PHOTO_ALERT){
            showPhotoAlertPage();
            Analytics.sendScreenView("Antitheft_Tutorial_Step_Photo_Alert");
        }
        else if ( state == ActivationStep.ACTIVATION_WIZARD_EXIT ){
            Analytics.sendScreenView("Antitheft_Tutorial_Cancelled");
            notifyWizardResult( ((FragmentResults.FragmentResult)null).ANTITHEFT_CANCELLED);
        }

        Log.i(LOG_TAG, "setupUI -> EXIT");
    }

    /**
     * Returns the wizard-completed preference, which defaults to false when it has never been
     * written. ACTIVATION_AT_OK sets it, so this returns true after one successful run. The pages
     * and advanceWizard use that value to decide whether to offer the photo alert step and the
     * exit buttons.
     */
    public static boolean isPhotoAlertEnabled(){
        SettingsManager con = new SettingsManager(App.getAppContext());
        return con.getConfigBoolean(PreferenceKeys.antiTheftWizardCompleted, false);
    }

    /**
     * Raw AsyncTask that logs in, creates the remote anti-theft account, binds this device and
     * uploads device info on a worker thread. It then hands a LoginResult back to the fragment on
     * the main thread. A null email selects automatic login from stored data.
     */
    private class AssociateDeviceTask extends AsyncTask {
        String firebaseToken;
        String email;
        String password;
        AntitheftActivationFragment fragment;

        /**
         * The email and password come from the login page for manual login, or are both null for
         * automatic login. The Firebase registration id is read on the main thread before the task
         * starts.
         */
        public AssociateDeviceTask(AntitheftActivationFragment fragment, String firebaseToken, String email, String password) {
            this.firebaseToken = firebaseToken;
            this.email = email;
            this.password = password;
            this.fragment = fragment;
        }

        @Override
        protected void onPreExecute() {
            Log.i(LOG_TAG, "AssociateDeviceTask PreExecute");
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return associateDevice((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((LoginResult) result);
        }

        /**
         * Returns one LoginResult by walking through login, account creation, binding and info
         * upload. Every failure keeps the generic error chosen at the start. Only a true result
         * from the final info upload turns it into LOGIN_OK. For example, manual login that gets a
         * token but a false bind result returns LOGIN_ERROR_GENERIC.
         */
        protected LoginResult associateDevice(Integer... params) {
            // The fallback depends only on whether credentials were typed: LOGIN_ERROR_GENERIC for
            // manual login, LOGIN_AUTOMATIC_ERROR_GENERIC for automatic login.
            LoginResult res = email != null ? LoginResult.LOGIN_ERROR_GENERIC :
                    LoginResult.LOGIN_AUTOMATIC_ERROR_GENERIC;

            Log.i(LOG_TAG, "AssociateDeviceTask doInBackground");

            // Empty password
            if ( email != null && (password == null || password.length()<=0) ){
                // A typed email with a null or zero-length password fails here without any network
                // call. Automatic login skips this check because its email is null.
                Log.i(LOG_TAG, "AssociateDeviceTask doInBackground: Error empty password");
                res = LoginResult.LOGIN_ERROR_PASSWORD;
            }
            else {
                // With an email, the typed credentials are sent. Without one, the stored login is
                // used, and it may return null when nothing is stored.
                LoginManager loginManager = new LoginManager();
                LoginManager.LoginResult loginRes = null;

                if ( email != null ) {
                    // Username and password provided
                    loginRes = loginManager.login(email, password);
                }
                else{
                    // Try automatic login
                    loginRes = loginManager.getStoredLogin();
                }

                // A missing result or missing token counts as failure. INVALID_CREDENTIALS becomes
                // a password error of the matching kind, and any other status stays generic.
                if ( loginRes == null || loginRes.token == null ) {
                    if ( loginRes != null &&
                            loginRes.status == LoginManager.LoginStatus.INVALID_CREDENTIALS ){
                        Log.i(LOG_TAG, "Invalid credentials");
                        res = email != null ? LoginResult.LOGIN_ERROR_PASSWORD :
                                LoginResult.LOGIN_AUTOMATIC_ERROR_PASSWORD;
                    }
                    else {
                        // A null stored-login result is reported as an automatic password error.
                        // advanceWizard then purges the stored data and asks for credentials, so
                        // the user is not left retrying an empty store.
                        if ( loginRes == null && email==null ) {
                            res = LoginResult.LOGIN_AUTOMATIC_ERROR_PASSWORD;
                        }

                        Log.i(LOG_TAG, "Validation error");
                    }
                } else {
                    // From here on the token obtained from either login path authorises the server
                    // calls.
                    String token = loginRes.token;
                    Log.i(LOG_TAG, "Credentials validated OK");

                    // The email is stored only when no MyAccount exists yet. On the automatic path
                    // the email field holds null.
                    if ( !LicenseUtils.getInstance().hasMyAccount(App.getAppContext()) ) {
                        LicenseUtils.getInstance().setEmail(email);
                    }

                    // The account is created with the login token, and the call uses the SAML 2.0
                    // login type. A null reply and a reply whose type differs from the Ok code
                    // both leave the generic error.
                    AntitheftServer antiTheftManager = new ServiceBrokerClient();
                    Log.i(LOG_TAG, "Trying to create account");
                    PhotoAlertTask antiTheftRes = antiTheftManager.createCommand(token, AntitheftServer.LoginType.Saml2dot0);
                    if (antiTheftRes != null) {
                        if (antiTheftRes.type == ServerResultCode.Ok.getCode()) {
                            Log.i(LOG_TAG, "MyDevices account created ok " + antiTheftRes.taskId);
                            Log.i(LOG_TAG, "Trying to bind account information");
                            // Binding uses the Firebase registration id captured when the task was
                            // built.
                            boolean bindRes = antiTheftManager.hasCommand(firebaseToken);

                            Log.i(LOG_TAG, "Bind returns " + bindRes);

                            if (bindRes) {
                                Log.i(LOG_TAG, "Uploading device info");
                                // The device info record carries the battery level in its
                                // sensitivity field and the device model in its message field.
                                DeviceInfoManager infoManager = new DeviceInfoManager();
                                InfoCommand info = new InfoCommand();
                                info.setSensitivity(infoManager.getBatteryLevel());
                                info.setMessage(infoManager.getDeviceModel());
                                boolean infoRes = antiTheftManager.addSettings(info);
                                Log.i(LOG_TAG, "put Info returns " + infoRes);

                                // Success requires all four stages in order. Only then are the
                                // stored account credentials removed, so a failed run keeps them
                                // for the next automatic attempt.
                                if (infoRes) {
                                    res = LoginResult.LOGIN_OK;
                                    // Cleanup stored credentials on secure storage after they are used
                                    (new SettingsManager(App.getAppContext())).
                                            removeItem(PreferenceKeys.licenseAccData);
                                }
                            }
                        } else {
                            Log.i(LOG_TAG, "Error " + antiTheftRes.type + " creating MyDevices account.");
                        }
                    } else {
                        Log.i(LOG_TAG, "Server error creating MyDevices account");
                    }

                }
            }
            return res;
        }

        /**
         * A null fragment drops the result, which leaves the progress spinner showing.
         */
        protected void deliverResult(LoginResult result) {
            if ( fragment != null ) {
                fragment.advanceWizard(result);
            }
        }
    }

    /**
     * Opens the system screen for activating this app's DeviceAdminManager, with an explanation
     * string. The user's choice comes back to onActivityResult under REQUEST_DEVICE_ADMIN.
     */
    private void launchDeviceAdminSettings(){
        Log.d(LOG_TAG, "Launch dev Admin settings");

        ComponentName deviceAdmin = new ComponentName(App.getAppContext(), DeviceAdminManager.class);

        Intent deviceAdminIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        deviceAdminIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
        deviceAdminIntent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                ProductStrings.getInstance().getString(R.string.device_admin_explanation));
        startActivityForResult(deviceAdminIntent, REQUEST_DEVICE_ADMIN);
    }

    /**
     * Opens the system location settings. The screen gives back no answer, so onActivityResult
     * re-reads the location state itself.
     */
    private void launchLocationSettings(){
        Log.d(LOG_TAG, "Launch location settings");

        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        IntentsUtils.startActivitySecure(this, intent, REQUEST_LOCATION, false);
    }

    /**
     * Request codes that onActivityResult uses to tell the two settings screens apart. They must
     * stay distinct from each other and from other request codes handled by this fragment's host.
     */
    public static final int REQUEST_DEVICE_ADMIN = 1031;
    public static final int REQUEST_LOCATION = 1032;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.i(LOG_TAG, "onActivityResultCalled requestCode " + requestCode + " resultCode " + resultCode);

        if ( requestCode == REQUEST_DEVICE_ADMIN ){
            // After device admin is granted, the location step, then the optional photo alert
            // step, then completion are checked in the same order as advanceWizard.
            if ( resultCode == Activity.RESULT_OK ){
                Log.i(LOG_TAG, "Device Admin Activated");
                WhiteMarkHelper.getInstance();

                if (!isLocationEnabled()) {
                    setupUI(ActivationStep.ACTIVATION_ENABLE_LOCATION);
                } else if (!isPhotoAlertEnabled() && PhotoAlertManager.getInstance().isAvailable() ) {
                    setupUI(ActivationStep.ACTIVATION_ENABLE_PHOTO_ALERT);
                } else {
                    setupUI(ActivationStep.ACTIVATION_AT_OK);
                }
            }
            else{
                // A declined or cancelled admin request shows the device-admin page again in its
                // error form.
                Log.i(LOG_TAG, "Device Admin NOT Activated");
                setupUI(ActivationStep.ACTIVATION_ENABLE_DEVICE_ADMIN_ERROR);
            }
        }
        else if ( requestCode == REQUEST_LOCATION ){
            // The location settings screen returns no result, so the current status is checked again
            WhiteMarkHelper.getInstance();

            // Location is checked here; then the photo alert is offered if its flag is false and
            // the feature is available, and otherwise the wizard completes.
            if ( isLocationEnabled() ){
                Log.i(LOG_TAG, "Location permissions activated");
                if (!isPhotoAlertEnabled() && PhotoAlertManager.getInstance().isAvailable()) {
                    setupUI(ActivationStep.ACTIVATION_ENABLE_PHOTO_ALERT);
                } else {
                    setupUI(ActivationStep.ACTIVATION_AT_OK);
                }
            }
            else {
                Log.i(LOG_TAG, "Location permissions NOT Activated");
                setupUI(ActivationStep.ACTIVATION_ENABLE_LOCATION_ERROR);
            }
        }
        else{
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }


    /**
     * Entry point for AssociateDeviceTask results; it passes no step data.
     */
    private void advanceWizard( LoginResult loginRes ){
        advanceWizard((String)null,loginRes);
    }
    // Manage task result for MyDevices account verification task
    @Override
    public void onMyAccountChecked(MyAccountCheckResult result, String data){
        // The string received here is an ActivationStep name, which advanceWizard parses. Only its
        // step name influences the next page.
        advanceWizard(data,(LoginResult)null);
    }

    /**
     * Central router. It hides the spinner, then draws exactly one next page through setupUI, or
     * starts the status task. The order of checks is the wizard order, so reordering them changes
     * which step users see first.
     */
    private void advanceWizard(String data, LoginResult loginRes ){
        Log.i(LOG_TAG, "nextWizardStep -> ENTER");
        // Called first so that the spinner stops and the action button reappears whatever page
        // follows. Pages that do not want the button hide it again.
        setProgressVisible(false);
        ActivationStep nextStep = null;

        if ( data != null ) {
            // Turns the step name back into a value. valueOf throws IllegalArgumentException for a
            // name that is not an ActivationStep value.
            nextStep = ActivationStep.valueOf(data);
        }

        // When anti-theft is already active, only device admin and location are re-checked.
        // Account and photo alert steps are skipped.
        if ( AntitheftManager.getInstance().isActive() ) {
            if (!isDeviceAdminActive()) {
                setupUI(ActivationStep.ACTIVATION_ENABLE_DEVICE_ADMIN);
            } else if (!isLocationEnabled()) {
                setupUI(ActivationStep.ACTIVATION_ENABLE_LOCATION);
            } else {
                setupUI(ActivationStep.ACTIVATION_AT_OK);
            }
        }
        else {
            // Read once so that the validation branch and the later chain see the same answer
            // within one call.
            boolean hasValidAccount = hasValidAccount();

            // Reached after the validate button's status check. If the account is still not
            // registered, the error form is shown; otherwise the flow moves to automatic login.
            if (nextStep != null && nextStep == ActivationStep.ACTIVATION_ACCOUNT_NOT_VALID) {
                if (!hasValidAccount) {
                    // Account is associated but not validated
                    setupUI(ActivationStep.ACTIVATION_ACCOUNT_VALIDATION_ERROR);
                } else {
                    // Account is validated but not bound to device
                    setupUI(ActivationStep.ACTIVATION_ACCOUNT_LOGIN);
                }
            }
            else if (loginRes != null) {
                // LOGIN_OK re-enters with both arguments null, so the full chain runs again, now
                // that the device has been bound.
                if (loginRes == LoginResult.LOGIN_OK) {
                    // Recall nextWizardStep to use the standard flow
                    advanceWizard((String) null,(LoginResult) null);
                } else if (loginRes == LoginResult.LOGIN_AUTOMATIC_ERROR_GENERIC) {
                    // Automatic login failed for a reason other than credentials, so the
                    // auto-login page shows its retry and quit buttons.
                    setupUI(ActivationStep.ACTIVATION_ACCOUNT_LOGIN_ERROR_GENERIC);
                } else if (loginRes == LoginResult.LOGIN_AUTOMATIC_ERROR_PASSWORD) {
                    // Wrong stored password, purge it
                    (new SettingsManager(App.getAppContext())).removeItem(PreferenceKeys.licenseAccData);
                    // setup UI for user input
                    setupUI(ActivationStep.ACTIVATION_ACCOUNT_LOGIN_ASK_CREDENTIALS);
                } else if (loginRes == LoginResult.LOGIN_ERROR_PASSWORD) {
                    // The remaining manual failures are the two below: a bad or empty password
                    // shows the password error, and everything else, LOGIN_ERROR_GENERIC included,
                    // shows the generic login error.
                    setupUI(ActivationStep.ACTIVATION_ACCOUNT_LOGIN_ASK_CREDENTIALS_ERROR_PASSWORD);
                } else {
                    setupUI(ActivationStep.ACTIVATION_ACCOUNT_LOGIN_ASK_CREDENTIALS_ERROR_GENERIC);
                }
            } else if (LicenseUtils.getInstance().hasMyAccount(App.getAppContext()) &&
                    !LicenseUtils.getInstance().hasLicenseKey(App.getAppContext())) {
                // A MyAccount without a license key shows the no-account page. Its action button
                // returns ANTITHEFT_NO_ACCOUNT to the listener.
                setupUI(ActivationStep.ACTIVATION_NO_ACCOUNT);
            } else if (LicenseUtils.getInstance().hasMyAccount(App.getAppContext()) &&
                    !hasValidAccount) {
                // A MyAccount whose user is not registered shows the validate page, whose button
                // starts the status task.
                setupUI(ActivationStep.ACTIVATION_ACCOUNT_NOT_VALID);
            } else if (LicenseUtils.getInstance().hasMyAccount(App.getAppContext()) &&
                    !LicenseUtils.getInstance().isRegisteredUser(App.getAppContext())) {
                // Starts the status task with the ACTIVATION_ENABLE_AT name. That name matches no
                // special branch when it comes back, so the whole chain is evaluated again with
                // fresh status.
                setProgressVisible(true);
                runAccountTask(ActivationStep.ACTIVATION_ENABLE_AT.toString());
            } else if ( !isAccountBound() ) {
                // Account is register but not bound yet
                setupUI(ActivationStep.ACTIVATION_ACCOUNT_LOGIN);
            } else if (!isDeviceAdminActive()) {
                // Device admin, location and photo alert are checked last, in that order.
                // Completion is reached only when all three are settled.
                setupUI(ActivationStep.ACTIVATION_ENABLE_DEVICE_ADMIN);
            } else if (!isLocationEnabled()) {
                setupUI(ActivationStep.ACTIVATION_ENABLE_LOCATION);
            } else if (!isPhotoAlertEnabled() && PhotoAlertManager.getInstance().isAvailable()) {
                // The photo alert page is offered only while the wizard-completed flag is false
                // and PhotoAlertManager reports the feature available.
                setupUI(ActivationStep.ACTIVATION_ENABLE_PHOTO_ALERT);
            }
            else{
                // Not account to create, re-use existing one
                setupUI(ActivationStep.ACTIVATION_AT_OK);
            }
        }


        Log.i(LOG_TAG, "nextWizardStep -> EXIT");
    }

    /**
     * Runs MyAccountStatusCheckTask with this fragment as the execute argument. The fragment
     * implements MyAccountCheckListener, and the data string is an ActivationStep name that
     * advanceWizard parses from onMyAccountChecked.
     */
    private void runAccountTask(String data){
        MyAccountStatusCheckTask statusTask = new MyAccountStatusCheckTask(appContext, data);

        statusTask.execute(AntitheftActivationFragment.this);
    }

    /**
     * Shows the rotating progress image while hiding the action button, or stops and hides the
     * image while showing the button. Hiding the button while work runs keeps the user from
     * starting a second task.
     */
    private void setProgressVisible(boolean show){
        View activity_img = rootView.findViewById(R.id.antitheft_activation_image_progressBar);
        if ( show ){
            activity_img.setVisibility(View.VISIBLE);
            ViewAnimations.startProgressRotation(activity_img);
        }
        else{
            activity_img.setVisibility(View.GONE);
            ViewAnimations.stopAnimation(activity_img);
        }

        View action_button = rootView.findViewById(R.id.at_actionButton);
        action_button.setVisibility(show ? View.GONE:View.VISIBLE);
    }


    /**
     * Draws the first page. A connection error takes precedence over the product-activation error
     * when both flags are true, and either one switches the description to the error style and
     * background.
     */
    private void showEnablePage(boolean showError, boolean noProductActivation){
        TextView text = (TextView)rootView.findViewById(R.id.at_title);
        text.setText(R.string.antitheft_enable_title);

        text = (TextView)rootView.findViewById(R.id.at_description);

        boolean showErrorLayout = false;

        if (showError) {
            text.setText(R.string.antitheft_enable_description_error_connection);
            text.setTextAppearance(appContext, regularTitleTextStyle);
            showErrorLayout = true;
        }
        else if (noProductActivation) {
            text.setText(R.string.antitheft_enable_description_error_product_activation);
            text.setTextAppearance(appContext, regularTitleTextStyle);
            showErrorLayout = true;
        }
        else {
            text.setText(R.string.antitheft_enable_description);
            text.setTextAppearance(appContext, highTextStyle);
        }

        View desc_view = (View )rootView.findViewById(R.id.at_description_layout);
        if ( showErrorLayout ){
            desc_view.setBackgroundResource(R.color.antitheft_error_bg);
        }
        else {
            desc_view.setBackgroundResource(R.color.transparent);
        }

        ImageView image = (ImageView)rootView.findViewById(R.id.at_image);
        image.setImageResource(R.drawable.antitheft_activation);

        View image_layout = rootView.findViewById(R.id.at_image_layout);
        image_layout.setVisibility(View.VISIBLE);

        View login_view = rootView.findViewById(R.id.at_loginLayout);
        login_view.setVisibility(View.GONE);

        Button btn = (Button)rootView.findViewById(R.id.at_negativeAction);
        btn.setVisibility(View.GONE);

        btn = (Button)rootView.findViewById(R.id.at_actionButton);
        btn.setText(R.string.antitheft_enable_action_enable);
        // The enable button does not change any setting; it asks advanceWizard for the first unmet
        // step.
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                advanceWizard((String)null,(LoginResult)null);
            }
        });

        btn = (Button)rootView.findViewById(R.id.at_newAccountAction);
        btn.setVisibility(View.GONE);
    }

    /**
     * Page shown when a MyAccount exists but there is no license key. Exit cancels the wizard; the
     * action button hands ANTITHEFT_NO_ACCOUNT to the listener instead.
     */
    private void showNoAccountPage(){
        TextView text = (TextView)rootView.findViewById(R.id.at_title);
        text.setText(R.string.antitheft_stepbystep_not_account_title);

        text = (TextView)rootView.findViewById(R.id.at_description);
        text.setText(R.string.antitheft_stepbystep_not_account_description);
        text.setTextAppearance(appContext, highTextStyle);

        View desc_view = (View )rootView.findViewById(R.id.at_description_layout);
        desc_view.setBackgroundResource(R.color.transparent);

        ImageView image = (ImageView)rootView.findViewById(R.id.at_image);
        image.setImageResource(R.drawable.antitheft_no_account);

        View image_layout = rootView.findViewById(R.id.at_image_layout);
        image_layout.setVisibility(View.VISIBLE);

        View login_view = rootView.findViewById(R.id.at_loginLayout);
        login_view.setVisibility(View.GONE);

        Button btn = (Button)rootView.findViewById(R.id.at_negativeAction);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                setupUI(ActivationStep.ACTIVATION_WIZARD_EXIT);
            }
        });

        btn = (Button)rootView.findViewById(R.id.at_actionButton);
        btn.setText(R.string.antitheft_stepbystep_not_account_select);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // Ends the wizard with ANTITHEFT_NO_ACCOUNT and leaves the page as it is.
                notifyWizardResult( ((FragmentResults.FragmentResult)null).ANTITHEFT_NO_ACCOUNT );
            }
        });

        btn = (Button)rootView.findViewById(R.id.at_newAccountAction);
        btn.setVisibility(View.GONE);
    }

    /**
     * Page asking the user to validate the account. The account email is filled into the
     * description in both its normal and error forms.
     */
    private void showAccountInvalidPage(boolean showError){
        TextView text = (TextView)rootView.findViewById(R.id.at_title);
        text.setText(R.string.antitheft_stepbystep_account_no_valid_title);

        text = (TextView)rootView.findViewById(R.id.at_description);
        if ( showError ){
            text.setText(appContext.getString(R.string.antitheft_stepbystep_account_no_valid_error,
                    getAccountEmail()));
            text.setTextAppearance(appContext, regularTitleTextStyle);
        }
        else{
            text.setText(appContext.getString(R.string.antitheft_stepbystep_account_no_valid_description,
                    getAccountEmail()));
            text.setTextAppearance(appContext, highTextStyle);
        }

        // Kept final so that the click handler can reset the description, background and exit
        // button before the check runs.
        final TextView description = text;
        final View desc_view = (View )rootView.findViewById(R.id.at_description_layout);
        if ( showError ){
            desc_view.setBackgroundResource(R.color.antitheft_error_bg);
        }
        else{
            desc_view.setBackgroundResource(R.color.transparent);
        }

        ImageView image = (ImageView)rootView.findViewById(R.id.at_image);
        image.setImageResource(R.drawable.antitheft_account_activation);

        View image_layout = rootView.findViewById(R.id.at_image_layout);
        image_layout.setVisibility(View.VISIBLE);

        View login_view = rootView.findViewById(R.id.at_loginLayout);
        login_view.setVisibility(View.GONE);

        Button btn = (Button)rootView.findViewById(R.id.at_negativeAction);
        btn.setVisibility(View.VISIBLE);
        final View negativeAction = btn;
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                setupUI(ActivationStep.ACTIVATION_WIZARD_EXIT);
            }
        });

        btn = (Button)rootView.findViewById(R.id.at_actionButton);
        btn.setText(R.string.antitheft_stepbystep_account_no_valid_action_validate);
        // Resets the page to its normal form and hides exit while the check runs. It then starts
        // the status task with ACTIVATION_ACCOUNT_NOT_VALID, so advanceWizard chooses between the
        // validation error and automatic login.
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                String desc = appContext.getString(R.string.antitheft_stepbystep_account_no_valid_description,
                        getAccountEmail());

                description.setText(desc);
                description.setTextAppearance(appContext, highTextStyle);
                negativeAction.setVisibility(View.GONE);
                desc_view.setBackgroundResource(R.color.transparent);

                setProgressVisible(true);
                runAccountTask(ActivationStep.ACTIVATION_ACCOUNT_NOT_VALID.toString());
            }
        });

        btn = (Button)rootView.findViewById(R.id.at_newAccountAction);
        btn.setVisibility(View.GONE);

    }

    /**
     * Page asking for location to be turned on. Its action opens the system location settings, and
     * the answer is read in onActivityResult.
     */
    private void showLocationPage(boolean showError){
        TextView text = (TextView)rootView.findViewById(R.id.at_title);
        text.setText(R.string.antitheft_stepbystep_location_title);

        text = (TextView)rootView.findViewById(R.id.at_description);

        if ( showError ){
            text.setText(R.string.antitheft_stepbystep_location_description_error);
            text.setTextAppearance(appContext, regularTitleTextStyle);
        }
        else {
            text.setText(R.string.antitheft_stepbystep_location_description);
            text.setTextAppearance(appContext, highTextStyle);
        }

        View desc_view = (View )rootView.findViewById(R.id.at_description_layout);
        if ( showError ){
            desc_view.setBackgroundResource(R.color.antitheft_error_bg);
        }
        else {
            desc_view.setBackgroundResource(R.color.transparent);
        }

        ImageView image = (ImageView)rootView.findViewById(R.id.at_image);
        image.setImageResource(R.drawable.antitheft_location);

        View image_layout = rootView.findViewById(R.id.at_image_layout);
        image_layout.setVisibility(View.VISIBLE);

        View login_view = rootView.findViewById(R.id.at_loginLayout);
        login_view.setVisibility(View.GONE);

        Button btn = (Button)rootView.findViewById(R.id.at_negativeAction);
        // If photo alarm wizard is enabled, Activation step is mandatory
        if ( !isPhotoAlertEnabled() ){
            // Exit is offered only while the wizard-completed flag is false. After one completed
            // run this step cannot be skipped.
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setupUI(ActivationStep.ACTIVATION_WIZARD_EXIT);
                }
            });
        }
        else {
            btn.setVisibility(View.GONE);
        }

        btn = (Button)rootView.findViewById(R.id.at_actionButton);
        btn.setText(R.string.antitheft_stepbystep_location_action);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                launchLocationSettings();
            }
        });

        btn = (Button)rootView.findViewById(R.id.at_newAccountAction);
        btn.setVisibility(View.GONE);
    }

    /**
     * Optional step that offers the photo alert. Both of its buttons end the wizard successfully.
     */
    private void showPhotoAlertPage(){
        TextView text = (TextView)rootView.findViewById(R.id.at_title);
        text.setText(R.string.antitheft_stepbystep_theftalert_title);

        text = (TextView)rootView.findViewById(R.id.at_description);

        text.setText(R.string.antitheft_stepbystep_theftalert_description);
        text.setTextAppearance(appContext, highTextStyle);

        View desc_view = (View )rootView.findViewById(R.id.at_description_layout);
        desc_view.setBackgroundResource(R.color.transparent);

        ImageView image = (ImageView)rootView.findViewById(R.id.at_image);
        image.setImageResource(R.drawable.antitheft_alert_wizard);

        View image_layout = rootView.findViewById(R.id.at_image_layout);
        image_layout.setVisibility(View.VISIBLE);

        View login_view = rootView.findViewById(R.id.at_loginLayout);
        login_view.setVisibility(View.GONE);

        Button negative_btn = (Button)rootView.findViewById(R.id.at_negativeAction);
        negative_btn.setText(R.string.antitheft_stepbystep_theftalert_skip);
        negative_btn.setVisibility(View.VISIBLE);
        // Skipping completes the wizard and leaves PhotoAlertManager disabled.
        negative_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setupUI(ActivationStep.ACTIVATION_AT_OK);
            }
        });

        Button action_btn = (Button)rootView.findViewById(R.id.at_actionButton);
        action_btn.setText(R.string.antitheft_stepbystep_theftalert_action);
        action_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // Enable alarm
                PhotoAlertManager.getInstance().setEnabled(true);
                // The photo alert is enabled before completion is recorded.
                setupUI(ActivationStep.ACTIVATION_AT_OK);
            }
        });

        Button btn = (Button)rootView.findViewById(R.id.at_newAccountAction);
        btn.setVisibility(View.GONE);
    }

    /**
     * Page asking for device admin rights. Its action opens the system admin request, and the
     * answer is read in onActivityResult.
     */
    private void showDeviceAdminPage(boolean showError){
        TextView text = (TextView)rootView.findViewById(R.id.at_title);
        text.setText(R.string.antitheft_stepbystep_devadmin_title);

        text = (TextView)rootView.findViewById(R.id.at_description);

        if ( showError ){
            text.setText(R.string.antitheft_stepbystep_devadmin_description_error);
            text.setTextAppearance(appContext, regularTitleTextStyle);
        }
        else {
            text.setText(R.string.antitheft_stepbystep_devadmin_description);
            text.setTextAppearance(appContext, highTextStyle);
        }

        View desc_view = (View )rootView.findViewById(R.id.at_description_layout);
        if ( showError ){
            desc_view.setBackgroundResource(R.color.antitheft_error_bg);
        }
        else {
            desc_view.setBackgroundResource(R.color.transparent);
        }

        ImageView image = (ImageView)rootView.findViewById(R.id.at_image);
        image.setImageResource(R.drawable.antitheft_devadmin);

        View image_layout = rootView.findViewById(R.id.at_image_layout);
        image_layout.setVisibility(View.VISIBLE);

        View login_view = rootView.findViewById(R.id.at_loginLayout);
        login_view.setVisibility(View.GONE);

        Button btn = (Button)rootView.findViewById(R.id.at_negativeAction);
        // If photo alarm wizard is enabled, Activation step is mandatory
        if ( !isPhotoAlertEnabled() ){
            // As on the location page, exit is available only while the wizard-completed flag is
            // false.
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setupUI(ActivationStep.ACTIVATION_WIZARD_EXIT);
                }
            });
        }
        else {
            btn.setVisibility(View.GONE);
        }

        btn = (Button)rootView.findViewById(R.id.at_actionButton);
        btn.setText(R.string.antitheft_stepbystep_devadmin_action);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                launchDeviceAdminSettings();
            }
        });

        btn = (Button)rootView.findViewById(R.id.at_newAccountAction);
        btn.setVisibility(View.GONE);
    }

    /**
     * Page where the user types account credentials, with plain, generic-error or password-error
     * wording. The image is hidden and the login fields shown.
     */
    private void showLoginPage(boolean showError, boolean passwordError){
        TextView text = (TextView)rootView.findViewById(R.id.at_title);
        text.setText(R.string.antitheft_stepbystep_account_login_title);

        text = (TextView)rootView.findViewById(R.id.at_description);
        if ( showError ){
            text.setText(appContext.getString(passwordError ?
                    R.string.antitheft_stepbystep_account_login_description_error_password :
                    R.string.antitheft_stepbystep_account_login_description_error));
            text.setTextAppearance(appContext, regularTitleTextStyle);
        }
        else{
            text.setText(appContext.getString(R.string.antitheft_stepbystep_account_login_description));
            text.setTextAppearance(appContext, highTextStyle);
        }

        final TextView description = text;
        final View descriptionLayout = (View )rootView.findViewById(R.id.at_description_layout);

        if ( showError ){
            descriptionLayout.setBackgroundResource(R.color.antitheft_error_bg);
        }
        else{
            descriptionLayout.setBackgroundResource(R.color.transparent);
        }

        View image_layout = rootView.findViewById(R.id.at_image_layout);
        image_layout.setVisibility(View.GONE);

        View login_view = rootView.findViewById(R.id.at_loginLayout);
        login_view.setVisibility(View.VISIBLE);
        final EditText emailField = (EditText)rootView.findViewById(R.id.at_login_email);
        final EditText passwordField = (EditText)rootView.findViewById(R.id.at_login_pass);

        // The email stored in the license data pre-fills the email field and decides whether it
        // can be edited.
        String account_email = getAccountEmail();

        // Cover user input change, retrieve email if user has not changed it
        if ( emailField.getText() == null || emailField.getText().toString().isEmpty()) {
            // Only an empty field is filled, so an email the user typed survives a redraw after a
            // failed attempt.
            emailField.setText(account_email);
        }

        // If there is a myaccount or it is already set and unmodifiable, this field must
        // not be editable
        boolean editEmail = (account_email.isEmpty() &&
                !LicenseUtils.getInstance().hasMyAccount(App.getAppContext()));

        // The email can be edited only when no email is stored and no MyAccount exists; otherwise
        // it is locked to the stored value.
        if ( !editEmail ){
            emailField.setEnabled(false);
        }
        else {
            emailField.setEnabled(true);
        }

        final Button negativeAction = (Button)rootView.findViewById(R.id.at_negativeAction);
        negativeAction.setVisibility(View.VISIBLE);
        negativeAction.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setupUI(ActivationStep.ACTIVATION_WIZARD_EXIT);
            }
        });

        final Button actionButton = (Button)rootView.findViewById(R.id.at_actionButton);
        actionButton.setText(R.string.antitheft_stepbystep_account_login_action);
        final AntitheftActivationFragment fragment = this;
        actionButton.setOnClickListener(new View.OnClickListener() {
            // Puts the page back into its normal form, shows the spinner, then starts a manual
            // AssociateDeviceTask with the field contents. The result returns through
            // advanceWizard(LoginResult).
            public void onClick(View v) {
                String desc = appContext.getString(R.string.antitheft_stepbystep_account_login_description);

                description.setText(desc);
                description.setTextAppearance(appContext, highTextStyle);
                descriptionLayout.setBackgroundResource(R.color.transparent);
                negativeAction.setVisibility(View.GONE);

                setProgressVisible(true);

                // The text is read on the main thread; an empty password is rejected inside the
                // task.
                String email = emailField.getText().toString();
                String pass = passwordField.getText().toString();

                SettingsManager pref = new SettingsManager(App.getAppContext());

                // Read here so that the task binds this device with the current registration id.
                String firebaseToken = FirebaseInstanceIDService.getRegistrationId();

                (new AssociateDeviceTask(fragment, firebaseToken, email, pass)).execute(new Integer[]{0});
            }
        });

        Button btn = (Button)rootView.findViewById(R.id.at_newAccountAction);
        // If the email is editable, no email could be obtained from an existing myaccount
        int visibilityLevel = editEmail?View.VISIBLE:View.GONE;
        // The create-account button appears exactly when the email field is editable, that is,
        // when no account email is known.
        btn.setVisibility(visibilityLevel);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                Log.i(LOG_TAG,"Create account click");
                // Opens the account-creation page through CommonUtils using the CreateIdpAccount
                // key.
                CommonUtils.launchUrl(App.getAppContext(), "CreateIdpAccount",
                        null, null);
            }
        });

    }

    /**
     * Page for automatic login with stored data. The normal form starts the login immediately with
     * no user input, and the error form offers quit and retry.
     */
    private void showAutoLoginPage(boolean showError){
        TextView text = (TextView)rootView.findViewById(R.id.at_title);
        text.setText(R.string.antitheft_stepbystep_account_login_title);

        text = (TextView)rootView.findViewById(R.id.at_description);
        if ( showError ){
            text.setText(appContext.getString(R.string.antitheft_stepbystep_account_login_description_error));
            text.setTextAppearance(appContext, regularTitleTextStyle);
        }
        else{
            text.setText(appContext.getString(R.string.antitheft_stepbystep_account_automatic_login_description));
            text.setTextAppearance(appContext, highTextStyle);
        }

        final TextView description = text;
        final View descriptionLayout = (View )rootView.findViewById(R.id.at_description_layout);

        if ( showError ){
            descriptionLayout.setBackgroundResource(R.color.antitheft_error_bg);
        }
        else{
            descriptionLayout.setBackgroundResource(R.color.transparent);
        }

        View image_layout = rootView.findViewById(R.id.at_image_layout);
        image_layout.setVisibility(View.GONE);

        View login_view = rootView.findViewById(R.id.at_loginLayout);
        login_view.setVisibility(View.GONE);

        final Button negativeAction = (Button)rootView.findViewById(R.id.at_negativeAction);
        final Button actionButton = (Button)rootView.findViewById(R.id.at_actionButton);

        final AntitheftActivationFragment fragment = this;

        if ( !showError ) {
            // Both buttons are hidden before the task starts, so nothing can be pressed until
            // advanceWizard redraws the page.
            negativeAction.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);

            // No user input required, start automatic login directly
            setProgressVisible(true);

            SettingsManager pref = new SettingsManager(App.getAppContext());

            // A null email and password tell AssociateDeviceTask to use the stored login.
            String firebaseToken = FirebaseInstanceIDService.getRegistrationId();

            (new AssociateDeviceTask(this, firebaseToken, null, null)).execute(new Integer[]{0});
        }
        else {
            // The error form exists only as a result of LOGIN_AUTOMATIC_ERROR_GENERIC. Its quit
            // button cancels the wizard.
            negativeAction.setVisibility(View.VISIBLE);
            actionButton.setVisibility(View.VISIBLE);

            negativeAction.setText(R.string.generic_action_navigation_quit);
            negativeAction.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setupUI(ActivationStep.ACTIVATION_WIZARD_EXIT);
                }
            });

            actionButton.setText(R.string.license_retry);
            actionButton.setOnClickListener(new View.OnClickListener() {
                // Retry puts the page back into its normal form, hides both buttons and runs the
                // automatic login again with a fresh registration id.
                public void onClick(View v) {
                    String desc = appContext.getString(R.string.antitheft_stepbystep_account_automatic_login_description);

                    description.setText(desc);
                    description.setTextAppearance(appContext, highTextStyle);
                    descriptionLayout.setBackgroundResource(R.color.transparent);
                    negativeAction.setVisibility(View.GONE);
                    actionButton.setVisibility(View.GONE);

                    setProgressVisible(true);

                    SettingsManager pref = new SettingsManager(App.getAppContext());

                    String firebaseToken = FirebaseInstanceIDService.getRegistrationId();

                    (new AssociateDeviceTask(fragment, firebaseToken, null, null)).execute(new Integer[]{0});
                }
            });
        }

        Button btn = (Button)rootView.findViewById(R.id.at_newAccountAction);
        btn.setVisibility(View.GONE);
    }

    /**
     * Page with only the title, the automatic-login text and the spinner. Every button stays
     * hidden, and no task is started here.
     */
    private void showAutoLoginProgress(){
        TextView text = (TextView)rootView.findViewById(R.id.at_title);
        text.setText(R.string.antitheft_stepbystep_account_login_title);

        text = (TextView)rootView.findViewById(R.id.at_description);
        text.setText(appContext.getString(R.string.antitheft_stepbystep_account_automatic_login_description));
        text.setTextAppearance(appContext, highTextStyle);

        final View descriptionLayout = (View )rootView.findViewById(R.id.at_description_layout);
        descriptionLayout.setBackgroundResource(R.color.transparent);

        View image_layout = rootView.findViewById(R.id.at_image_layout);
        image_layout.setVisibility(View.GONE);

        View login_view = rootView.findViewById(R.id.at_loginLayout);
        login_view.setVisibility(View.GONE);

        Button btn = (Button)rootView.findViewById(R.id.at_negativeAction);
        btn.setVisibility(View.GONE);

        btn = (Button)rootView.findViewById(R.id.at_actionButton);
        btn.setVisibility(View.GONE);

        btn = (Button)rootView.findViewById(R.id.at_newAccountAction);
        btn.setVisibility(View.GONE);

        // Called last because it sets the action button's visibility, which this page has just
        // hidden anyway.
        setProgressVisible(true);
    }

    /**
     * Asks DevicePolicyManager whether this app's DeviceAdminManager component holds device admin
     * rights. It is static, so it can run without a fragment instance.
     */
    public static boolean isDeviceAdminActive(){
        // Check if admin permissions are enabled/disabled
        DevicePolicyManager appPM = (DevicePolicyManager) App.getAppContext().
                getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminComponent = new ComponentName(App.getAppContext(),
                DeviceAdminManager.class);

        // Logs the state and returns it as is.
        boolean is_dp_active = appPM.isAdminActive(adminComponent);
        Log.d(LOG_TAG,"dev admin? " + (!is_dp_active? "no" : "yes"));
        return is_dp_active;
    }

    /**
     * Asks DeviceLocationManager whether a location provider is enabled, and logs the answer.
     */
    public static boolean isLocationEnabled(){
        boolean is_loc_active =
                (new DeviceLocationManager()).isLocationProviderEnabled();
        Log.d(LOG_TAG,"location enabled? " + (!is_loc_active? "no" : "yes"));
        return is_loc_active;
    }

    /**
     * The anti-theft account counts as bound when a new ServiceBrokerClient reports itself active.
     */
    private boolean isAccountBound(){
        ServiceBrokerClient client = new ServiceBrokerClient();

        boolean client_active = client.isActive();

        Log.d(LOG_TAG,"Is the myDevices Account bound? " + (client_active? "yes" : "no"));

        return client_active;
    }

    /**
     * A valid account here means that LicenseUtils reports a registered user.
     */
    private boolean hasValidAccount(){
        boolean isValid = LicenseUtils.getInstance().isRegisteredUser(appContext);
        Log.d(LOG_TAG,"Is there a valid account? " + (isValid? "yes" : "no"));

        return isValid;
    }

    /**
     * Returns the email held in the license data. showLoginPage calls isEmpty on it, so it is
     * expected to be non-null there.
     */
    public static String getAccountEmail(){
        return LicenseUtils.getInstance().getEmail(App.getAppContext());
    }

    /**
     * Sends the outcome to the listener as the enum's ordinal, with genericBooleanValue set to
     * true in the bundle. The receiver maps ordinals back, so reordering FragmentResult changes
     * the values it gets.
     */
    private void notifyWizardResult (FragmentResults.FragmentResult result ){
        if ( listener != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean(FragmentResults.genericBooleanValue, true);

            int value = result.ordinal();
            listener.onFragmentResult(value, bundle);
        }

    }

    /**
     * Only applies the app fonts to the given view through FontManager; the keyboard itself is
     * closed in setupUI.
     */
    private void hideKeyboard(Context appContext, View view) {
        FontManager.applyFonts(appContext,view);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
