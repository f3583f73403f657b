package com.syvetra.pcop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;

import com.syvetra.antitheft.AntitheftActivationFragment;
import com.syvetra.corporatecommons.ConfigStore;
import com.syvetra.corporatecommons.IntegrationManagerFactory;
import com.syvetra.corporatecommons.IntegrationStatus.IntegrationError;
import com.syvetra.corporatecommons.LinkHandler;
import com.syvetra.corporatecommons.ServiceFactory;
import com.syvetra.firebase.DynamicLinksManager;
import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.pandaav.FragmentResults;
import com.syvetra.pandaav.FragmentResultCallback;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

import java.util.EnumSet;

/**
 * @brief This is the activity that shows the steps that the user needs to follow
 * to perform the integration
 */
public class IntegrationWizardActivity extends ActionBarActivity implements FragmentResultCallback {

    // Class name for logs
    private static final String TAG = "IntegrationWizardActivity";

    /**
     * Clawback URI extra parameter
     */
    public static final String WIZARD_URI_EXTRA = "WIZARD_INTENT_PARAM_URI";

    /**
     * Current step of the wizard
     */
    private WizardStep currentStep = null;

    /**
     * Flag to store if the application uses landscape mode
     */
    private boolean landscape = false;

    private String pendingUri = null;

    private boolean activityPaused = false;

    private boolean resultPending = false;

    private IntegrationError pendingResult = null;

    private boolean receiverRegistered = false;

    private DynamicLinkReceiver dynamicLinkReceiver = null;

    /**
     * Internal enum to control the different steps that will be followed by the wizard
     */
    private enum WizardStep {
        PCOP_WIZARD_WELCOME,
        PCOP_WIZARD_FILE,
        PCOP_WIZARD_QR,
        PCOP_WIZARD_ALIAS,
        PCOP_WIZARD_RESULT,
        PCOP_WIZARD_DEVADMIN
    }



    private boolean persistentLogEnabled = false;





    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_pcop_integration_wizard);

        // Set and store current Persistent Log state.
        // This option will be enabled if it was previously disabled.
        activatePersistentLog();

        Log.i(TAG,"onCreate");

        // Tablets are locked to landscape and phones to portrait. onConfigurationChanged enforces
        // the same choice.
        this.landscape = CommonUtils.isTablet(App.getAppContext());
        if (this.landscape == true) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        initViews();

        Bundle bundle = getIntent().getExtras();
        String uri = null;
        // The integration link comes from the first source that yields one: managed configuration
        // (Android for Work), then the stored dynamic link, then the WIZARD_URI_EXTRA intent
        // extra.
        EnumSet<LinkHandler.LinkType> supportedLinks = ServiceFactory.getSecurityService().getSupportedTypes();
        if (supportedLinks.contains(LinkHandler.LinkType.ANDROID_FOR_WORK)) {
            // RestrictionsManager only exists from API 21. Older devices skip straight to the
            // other link sources.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    RestrictionsManager restrictionsManager =
                            (RestrictionsManager) this.getSystemService(Context.RESTRICTIONS_SERVICE);
                    if (restrictionsManager == null) {
                        // No managed configuration available
                    }else {
                        Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();
                        if (appRestrictions == null) {
                            // No managed configuration available
                        } else {
                            if (appRestrictions.containsKey("integration_url")) {
                                uri = appRestrictions.getString("integration_url");
                                Log.i(TAG, "Managed Configuration: Integration url " + uri);
                                // An empty managed URL is treated as no URL, so the later sources
                                // are still tried.
                                if ((uri == null) || (uri.isEmpty() == true)) {
                                    uri = null;
                                }
                            }

                            if (appRestrictions.containsKey("automatic_name")) {
                                boolean automatic_name = appRestrictions.getBoolean("automatic_name");
                                Log.i(TAG, "Managed Configuration: Automatic name " + automatic_name);

                                if (automatic_name == true) {
                                    // The channel becomes model plus Android id, for example
                                    // "Pixel 4_1a2b3c". A non-empty channel later makes
                                    // showNextStep skip the alias step.
                                    ConfigStore.setChannel(Build.MODEL + "_" + CommonUtils.getAndroidId(App.getAppContext()));
                                }
                            }
                        }
                    }

                }catch (Exception e) {
                    Log.i(TAG,"Error getting Android for Work data");
                    Log.exception(e);
                }
            }
        }

        if ((uri == null) && (supportedLinks.contains(LinkHandler.LinkType.DYNAMIC_LINK))) {

            // No Android For Work data, but Dynamic Links are enabled
            uri = DynamicLinksManager.getDynamicLink();
        }

        if ((uri == null) && (supportedLinks.contains(LinkHandler.LinkType.INTENT_PARAM)))  {
            if (bundle != null) {
                uri = bundle.getString(WIZARD_URI_EXTRA);
            }
        }

        // We have an Uri to follow instead of start the program
        String link = uri;
        if (uri != null) {
            uri = ServiceFactory.getSecurityService().resolveLink(uri);
        }

        // showStepForUri resolves the link itself, so it gets the link as given.
        showStepForUri(uri != null ? link : null);

        // The receiver is only needed when no link was found at start. A dynamic link that arrives
        // later restarts the flow through showStepForUri.
        if ((uri == null) && (supportedLinks.contains(LinkHandler.LinkType.DYNAMIC_LINK))) {
            registerDynamicLinkReceiver();
        }

        // Clear the intent data
        getIntent().setData(null);

        if (MarketingAnalyticsManager.getInstance().isEnabled()) {
            Bundle tosendData = new Bundle();
            tosendData.putString(AnalyticsTracker.UserProperty.PROPERTY_FEATURE.getLabel(), "IntegrationWizard");
            MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_VIEW_FEATURE, tosendData);
        }
    }

    @Override
    protected void onDestroy() {

        Log.i(TAG,"onDestroy");

        // The receiver is an inner class holding this activity, so it must be unregistered before
        // the activity goes away.
        unregisterDynamicLinkReceiver();

        super.onDestroy();

        // Restore Persistent Log state.
        restorePersistentLog();

    }

    @Override
    protected void onNewIntent(Intent intent) {

        Log.i(TAG,"onNewIntent");

        Bundle bundle = intent.getExtras();

        // Cleared first so that a new intent without the extra does not replay an earlier link.
        pendingUri = null;

        // The Uri is handled on the next onResume
        if (bundle != null) {
            // Handled later in onResume, which follows onNewIntent, rather than here.
            pendingUri = intent.getExtras().getString(WIZARD_URI_EXTRA);

            Log.d(TAG, "onNewIntent: Uri " + pendingUri);
        }
    }

    @Override
    protected void onResume() {

        Log.i(TAG,"onResume");
        super.onResume();

        activityPaused = false;
        if (resultPending == true) {
            resultPending = false;
            IntegrationError result = pendingResult;
            pendingResult = null;
            showResult(result);
        }

        if(pendingUri != null){
            showStepForUri(pendingUri);
            // Cleared so a later resume does not show the same link step again.
            pendingUri = null;
        }
    }

    @Override
    protected void onPause() {

        Log.i(TAG,"onPause");
        activityPaused = true;
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        Log.i(TAG,"onConfigurationChanged");

        // Overwrites the reported orientation with the locked one before super sees it, so the
        // configuration never reports the other orientation.
        if (landscape == true) {
            newConfig.orientation = Configuration.ORIENTATION_LANDSCAPE;
        }
        else {
            newConfig.orientation = Configuration.ORIENTATION_PORTRAIT;
        }

        super.onConfigurationChanged(newConfig);
    }



    /**
     * Set and store current Persistent Log state.
     * This option will be enabled if it was previously disabled.
     */
    private void activatePersistentLog() {

        // Remembers the state found at start. restorePersistentLog writes it back in onDestroy.
        persistentLogEnabled = Log.getPersistentLogConfigState(App.getAppContext());

        Log.d(TAG, "activatePersistenLogState. Current state: " + persistentLogEnabled);

        if (!persistentLogEnabled) {

            boolean isEnabled = true;

            Log.setPersistentLog(App.getAppContext(), isEnabled);
        }
    }



    /**
     * Restore Persistent Log state.
     * The state stored by activatePersistentLog will be restored.
     */
    private void restorePersistentLog() {

        Log.d(TAG, "restorePersistenLogState. Restoring log state to: " + persistentLogEnabled);

        boolean enabled = Log.getPersistentLogConfigState(App.getAppContext());

        // Writes only when the state changed during the wizard. This leaves a user-enabled
        // persistent log untouched.
        if (enabled != persistentLogEnabled) {

            Log.setPersistentLog(App.getAppContext(), persistentLogEnabled);
        }
    }

    private void registerDynamicLinkReceiver(){
        // Guards against a second registration, which would deliver every broadcast twice.
        // receiverRegistered and dynamicLinkReceiver are kept in step.
        if(receiverRegistered == false) {
            Log.i(TAG, "registerToDynamicLinkChanges");

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.syvetra.firebase.newdynamiclinkreceived");

            dynamicLinkReceiver = new DynamicLinkReceiver();
            LocalBroadcastManager.getInstance(App.getAppContext()).registerReceiver(dynamicLinkReceiver, intentFilter);

            receiverRegistered = true;
        }
    }

    private void unregisterDynamicLinkReceiver(){
        if(receiverRegistered == true){
            if(dynamicLinkReceiver != null){
                Log.i(TAG, "unregisterToDynamicLinkChanges");

                LocalBroadcastManager.getInstance(App.getAppContext()).unregisterReceiver(dynamicLinkReceiver);
                dynamicLinkReceiver = null;
            }

            receiverRegistered = false;
        }
    }

    private void showStepForUri(String uri){
        Uri fileUri = null;
        if (uri == null) {
            // There is no Uri to follow, show the default steps
            Log.w(TAG, "No intent or Uri provided. Show the default view");
            // With no link, the first step is chosen by brand flags in this order: QR (welcome
            // screen), alias entry, then device admin or integration.
            if (WhiteMarkHelper.getInstance().getBooleanValue(IdsWhiteMark.HAS_STEP_QR) == true) {
                // QR is enabled, show welcome screen so the user can see the QR button
                Log.w(TAG, "Show welcome fragment with QR");
                showWelcomeFragment();
                currentStep = WizardStep.PCOP_WIZARD_WELCOME;
            }
            else if (WhiteMarkHelper.getInstance().getBooleanValue(IdsWhiteMark.HAS_STEP_ENTER_ALIAS) == true) {
                // QR is disabled, go to the alias entering step
                Log.w(TAG, "QR is disabled, step to enter alias");
                showAliasFragment();
                currentStep = WizardStep.PCOP_WIZARD_ALIAS;
            }
            else
            {
                // If there is no QR and no Alias step, start integration step
                if (!AntitheftActivationFragment.isDeviceAdminActive()) {
                    // Antitheft is not active, show Deviceadmin activation step
                    showDevAdminFragment(false);
                }
                else {
                    // Show a progress dialog and start the integration process
                    currentStep = WizardStep.PCOP_WIZARD_RESULT;
                    // showResultFragment also sets currentStep, so the line above only matters if
                    // that call fails.
                    showResultFragment(null, true);
                    IntegrationTask intTask = new IntegrationTask();
                    intTask.execute("");
                }
            }
        } else {
            fileUri = Uri.parse(ServiceFactory.getSecurityService().resolveLink(uri));
            if (fileUri != null) {
                showFileFragment(fileUri, 2);
            } else {
                Log.d(TAG, "Unknown intent schema. Show the welcome view");
                showWelcomeFragment();
                currentStep = WizardStep.PCOP_WIZARD_WELCOME;
            }
        }
    }

    /**
     * Show the first step of the wizard
     */
    private void showWelcomeFragment() {
        IntegrationWelcomeFragment qrFrag;
        qrFrag = new IntegrationWelcomeFragment();
        currentStep = WizardStep.PCOP_WIZARD_WELCOME;
        qrFrag.onItemSelected(this);
        showFragment(qrFrag);
    }

    /**
     *
     * @param fileUri: Uri of the integration file
     * @param method Source type of the Uri
     */
    private void showFileFragment(Uri fileUri, int method) {
        FileWizardFragment fileFrag;
        // Show the file step
        fileFrag = new FileWizardFragment();
        Bundle bundle = new Bundle();
        bundle.putString("com.syvetra.pandaav.pcop.FragmentWizardIntegrationFile.FILE_URI", fileUri.toString());
        bundle.putInt("com.syvetra.pandaav.pcop.FragmentWizardIntegrationFile.SOURCE_TYPE", method);
        fileFrag.setArguments(bundle);
        currentStep = WizardStep.PCOP_WIZARD_FILE;
        fileFrag.onItemSelected(this);
        showFragment(fileFrag);
    }

    /**
     * show the devideadmin step if needed
     * @param reShow True if this step is re-shown after an error
     */
    private void showDevAdminFragment(boolean reShow){
        DevAdminWizardFragment devFrag;
        devFrag = new DevAdminWizardFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("com.syvetra.pandaav.pcop.FragmentWizardIntegrationFile.SHOW_ERROR", reShow);
        devFrag.setArguments(bundle);
        currentStep = WizardStep.PCOP_WIZARD_DEVADMIN;
        devFrag.onItemSelected(this);
        showFragment(devFrag);
    }

    /**
     * Show Alias entering step
     */
    private void showAliasFragment(){
        AliasWizardFragment aliasFrag = new AliasWizardFragment();
        currentStep = WizardStep.PCOP_WIZARD_ALIAS;
        aliasFrag.onItemSelected(this);
        showFragment(aliasFrag);
    }

    /**
     * Show integration result step
     * @param result Integration result, null if not available yet
     * @param showProgress Flag to enable/disable the progress dialog show
     */
    private void showResultFragment(IntegrationError result, boolean showProgress){
        IntegrationResultFragment resultFrag;
        resultFrag = new IntegrationResultFragment();
        currentStep = WizardStep.PCOP_WIZARD_RESULT;
        Bundle bundle = new Bundle();
        bundle.putBoolean("com.syvetra.pandaav.pcop.FragmentWizardIntegrationResult.PARAM_SHOW_PROGRESS", showProgress);
        if(result != null){
            bundle.putString("com.syvetra.pandaav.pcop.FragmentWizardIntegrationResult.PARAM_RESULT_INTEGRATION", result.toString());
        }
        resultFrag.setArguments(bundle);
        resultFrag.onItemSelected(this);
        showFragment(resultFrag);
    }

    /**
     * Show QR scan step
     * @param showError Show an error message if the QR is invalid
     */
    private void showQrFragment(boolean showError){
        QrScanWizardFragment qrFrag;
        qrFrag = new QrScanWizardFragment();
        currentStep = WizardStep.PCOP_WIZARD_QR;
        Bundle bundle = new Bundle();
        bundle.putBoolean("com.syvetra.pandaav.pcop.FragmentWizardIntegrationQR.SHOW_ERROR", showError);
        qrFrag.setArguments(bundle);
        qrFrag.onItemSelected(this);
        showFragment(qrFrag);
    }


    private void initViews()
    {

    }

    /**
     * Method used to show the given fragment in the wizard frame layout
     *
     * @param f: Fragment to be shown
     */
    private void showFragment(Fragment f) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Each step is tagged with its class name, and the frame only ever holds one step.
        ft.replace(R.id.pcopWizardFrameLayout, f, f.getClass().getName());

        // Pops every earlier entry so the back stack only ever holds the step being shown. The
        // BACK key is handled in onKeyUp and never pops this stack.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        ft.addToBackStack(f.getClass().getName());
        ft.commit();
    }

    @Override
    public void onFragmentResult(int result, Bundle bundle) {

        Log.d(TAG, "onFragmentResult: result = " + result);

        // currentStep is set by every show*Fragment method, so a result is always read against the
        // step that was shown last.
        if(currentStep == WizardStep.PCOP_WIZARD_QR) {
            // Control
            if (result == FragmentResults.FragmentResult.PCOP_WIZARD_NEXT_STEP.ordinal()) {
                if (bundle != null) {
                    String scanContent = bundle.getString("com.syvetra.pandaav.pcop.FragmentWizardIntegrationQR.SCANNED_CONTENT");

                    // The scanned text must pass isAllowed before it is resolved. A null scan is
                    // still checked, and it is reported to analytics as "null".
                    boolean isValidUri = ServiceFactory.getSecurityService().isAllowed(scanContent);
                    if (isValidUri == true) {
                        scanContent =  ServiceFactory.getSecurityService().resolveLink(scanContent);
                        showNextStep(scanContent);
                    }
                    else {
                        Log.w(TAG, "onFragmentResult: Uri scanned is not a valid URI: " + scanContent);
                        Analytics.sendEvent("Integration", "Error_qr_invalid_url", scanContent == null?"null":scanContent);
                        // Show QR step again with error
                        showQrFragment(true);
                    }
                }
                else
                {
                    Log.e(TAG, "onFragmentResult: No extra content from PCOP_WIZARD_QR!!");
                    // A NEXT result from the QR step without a bundle is handled like a cancelled
                    // scan and goes back to the welcome step.
                    showWelcomeFragment();
                }
            }
            else
            {
                // The QR step returned an error, probably because the user pressed back,
                // so return to the first wizard step
                Log.w(TAG, "onFragmentResult: QR activity returns with error. This probably means that the user " +
                        "press back from the CaptureActivity. Show QR option again.");
                // Show welcome step
                showWelcomeFragment();
            }
        }
        else if(currentStep == WizardStep.PCOP_WIZARD_RESULT){
            // Control the finish action
            if(result == FragmentResults.FragmentResult.PCOP_WIZARD_NEXT_STEP.ordinal()){
                if(bundle != null){
                    // Bundle.getInt returns 0 for a missing key, so a bundle without the cause
                    // field counts as success. A cause of 2 exits the app. Any other value does
                    // nothing and leaves the result step on screen.
                    int finishBundleCauseField = bundle.getInt("com.syvetra.pandaav.pcop.FragmentWizardIntegrationResult.FINISH_BUNDLE_CAUSE_FIELD");

                    if(finishBundleCauseField == 0) {
                        Log.d(TAG, "onFragmentResult: PCOP Wizard result has finished succesfully.");
                        showNextStep(null);
                    }
                    else if(finishBundleCauseField == 2){
                        Log.d(TAG, "onFragmentResult: PCOP Wizard result has finished with error and user pressed Exit. Quit " +
                                " gtom application");
                        finishWizard(true);
                    }
                }
            }
            else
            {
                Log.w(TAG, "onFragmentResult: PCOP Wizard result ended with error ->  retry");
                // Retry
                showResultFragment(null, true);
                // An AsyncTask can run only once, so every retry creates a new task.
                IntegrationTask intTask = new IntegrationTask();
                intTask.execute("");
            }
        }
        else {

            // For the welcome, file, alias and device admin steps, NEXT advances to the next step
            // and any other result ends the wizard with the exit code.
            if (result == FragmentResults.FragmentResult.PCOP_WIZARD_NEXT_STEP.ordinal()) {
                showNextStep(null);
            } else {
                Log.w(TAG, "onFragmentResult: a fragment returns error. Exit wizard activity!");
                finishWizard(true);
            }
        }
    }

    /**
     * @brief Method used to decide what is the active step in the wizard and
     * launch the next step
     *
     * @param uri: Optional, this param indicates the Uri to launch if exist
     */
    private void showNextStep(String uri){
        WizardStep prevStep = null;
        Uri fileUri = null;

        // When the file step is done and the alias is either already set (for example by the
        // managed "automatic_name" option) or disabled for this brand, the step is rewritten to
        // ALIAS so the ALIAS branch below runs and goes straight to device admin or integration.
        // This rewrite must stay before the if chain.
        if(currentStep == WizardStep.PCOP_WIZARD_FILE && (
                (ConfigStore.getChannel() != null && !ConfigStore.getChannel().isEmpty()) || // Alias already set
                (WhiteMarkHelper.getInstance().getBooleanValue(IdsWhiteMark.HAS_STEP_ENTER_ALIAS) == false))){ // Alias step disabled
            // If we are on File step but Alias is not needed, set current step as alias (SIMULATING ALIAS STEP)
            // to avoid get into the next step (PCOP WIZARD ALIAS STEP)
            currentStep = WizardStep.PCOP_WIZARD_ALIAS;
        }

        if(currentStep == WizardStep.PCOP_WIZARD_FILE) {
            // To control the next step on the wizard we must check the current step and this algorithm goes
            // (current step: next step)
            // PCOP_WIZARD_QR: PCOP_WIZARD_FILE
            // PCOP_WIZARD_FILE: PCOP_WIZARD_ALIAS
            // PCOP_WIZARD_ALIAS: PCOP_WIZARD_DEVADMIN or PCOP_WIZARD_RESULT
            // PCOP_WIZARD_DEVADMIN: PCOP_WIZARD_RESULT
            // PCOP_WIZARD_WELCOME: PCOP_WIZARD_QR
            prevStep = WizardStep.PCOP_WIZARD_ALIAS;
            showAliasFragment();
        }
        else if (currentStep == WizardStep.PCOP_WIZARD_QR) {
            prevStep = WizardStep.PCOP_WIZARD_FILE;
            // uri is the resolved scan content passed in from onFragmentResult.
            fileUri = Uri.parse(uri);
            showFileFragment(fileUri, 2);
        }
        else if (currentStep == WizardStep.PCOP_WIZARD_WELCOME) {
            prevStep = WizardStep.PCOP_WIZARD_QR;
            showQrFragment(false);
        }
        else if (currentStep == WizardStep.PCOP_WIZARD_ALIAS) {
            // Check antitheft is active if need it
            if(!AntitheftActivationFragment.isDeviceAdminActive()) {
                // Antitheft is not active, show Deviceadmin activation step
                prevStep = WizardStep.PCOP_WIZARD_DEVADMIN;
                showDevAdminFragment(false);
            }
            else
            {
                // Show a progress dialog and start the integration process
                prevStep = WizardStep.PCOP_WIZARD_RESULT;
                showResultFragment(null, true);
                IntegrationTask intTask = new IntegrationTask();
                intTask.execute("");
            }
        }
        else if (currentStep == WizardStep.PCOP_WIZARD_DEVADMIN){
            prevStep = WizardStep.PCOP_WIZARD_RESULT;
            // all correct, go to the integration task
            showResultFragment(null, true);
            IntegrationTask intTask = new IntegrationTask();
            intTask.execute("");
        }
        else if(currentStep == WizardStep.PCOP_WIZARD_RESULT){
            // Finish activity. Wizard is done
            finishWizard(false);
        }
        // prevStep holds the step just shown. It stays null when the result step finishes the
        // wizard.
        Log.d(TAG,"showWizardNextStep: current step: " + (currentStep != null?currentStep.toString():"null") +
                "  next step: " + (prevStep != null?prevStep.toString():"null"));

    }



    /**
     * Method to show the integration result in the last step of the wizard
     *
     * @param result Integration result error. Null if there is not an error
     */
    private void showResult(IntegrationError result){
        showResultFragment(result, false);
    }

    /**
     * BACK is consumed here and super is not called for it, so the default back handling never
     * runs. On the QR step it returns to the welcome step. On any other step it ends the wizard
     * with the exit code.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        boolean returnCode = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // If the back is pressed in the QR step, returns to the clowback home view
            if (currentStep == WizardStep.PCOP_WIZARD_QR) {
                Log.d(TAG, "onKeyUp: Current step is QR. Back means return to home");
                showWelcomeFragment();
            }
            else {
                Log.d(TAG,"onKeyUp: Current step is not QR. Back means exit app");
                finishWizard(true);
            }
        }
        else
        {
            returnCode = super.onKeyUp(keyCode, event);
        }

        return returnCode;
    }

    /**
     * @brief Method to finish the wizard activity
     *
     * @param exitTheApp: Flag to control is the app must be finished
     */
    private void finishWizard(boolean exitTheApp){
        if(exitTheApp == true){
            // 1000 tells the caller to exit the app. With exitTheApp false no result code is set
            // here.
            setResult(1000);
        }

        this.finish();

    }

    /**
     * @brief Class to manage the Integration on background to avoid ANR.
     *
     */
    private class IntegrationTask extends AsyncTask<String, IntegrationError, IntegrationError> {

        /*
         * Performs the integration on a background thread. The result is passed to
         * deliverResult() on the UI thread.
         *
         * @param params The data to pass to be processed asynchronously.
         *
         * @return Integration Error returned by the Integration Task
         */
        @Override
        protected IntegrationError doInBackground(String... params) {
            IntegrationError result;

            Log.d(TAG,"doInBackground: Starting integration task in background");

            // Run the integration
            result = IntegrationManagerFactory.getIntegrationManager().getError();

            // The dynamic link is kept after a failed integration, so a retry or later launch can
            // use it again.
            if (result == IntegrationError.eIntegrationErrors_success) {
                // Clear the Dynamic Link URL after a successful Integration
                DynamicLinksManager.clearDynamicLink();
            }

            // Return the result of background process
            return result;
        }

        @Override
        protected void onPostExecute(IntegrationError result) {

            // Deliver the result
            deliverResult(result);
        }

        protected void deliverResult(IntegrationError data) {
            Log.d(TAG, "onPostExecute: IntegrationAsyncTask OnPostExec Result:" + data);

            // Integration finished call activity method. While paused, the result is kept
            // and shown on the next onResume.
            if (activityPaused == true) {
                pendingResult = data;
                resultPending = true;
            } else {
                showResult(data);
            }
        }

    }

    /**
     * Receiver notified when a new Dynamic Link is received
     */
    private class DynamicLinkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The link is read from DynamicLinksManager rather than from the broadcast intent.
            // Null or empty values are ignored.
            String uri = null;
            // Get the Dynamic Link URL
            uri = DynamicLinksManager.getDynamicLink();
            if(uri != null && uri.isEmpty() == false){
                showStepForUri(uri);
            }
        }
    }

}
