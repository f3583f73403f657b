package com.syvetra.antitheft;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.pandaav.FragmentResults;
import com.syvetra.pandaav.MainActivity;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaav.FragmentResultCallback;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.FontManager;
import com.syvetra.whitemark.WhiteMarkHelper;

/**
 * Object used to show motion alert when alarm is ringing
 */
public class ActivityMotionAlertAlarm extends AppCompatActivity implements FragmentResultCallback {

    private static final String TAG = "ActivityMotionAlertAlarm";

    /**
     * Set in onCreate; ReceiverScreen closes the alert through it, so it is null before onCreate.
     */
    private ActivityMotionAlertAlarm instance;

    // Settings manager object
    private SettingsManager settingsManager = null;

    // Closes the alert once the user unlocks the device.
    private ReceiverScreen receiverScreen = null;

    // Set while the activation fragment is shown from the main view.
    private boolean mainViewPending = false;

    /**
     * The value is a DisplayMode ordinal, written by showAlertFragment and read in onCreate.
     */
    public static final String EXTRA_DATA_TYPE_SHOW = "DATA_TYPE_SHOW";

    /**
     * Mode of display for the activiy
     */
    public enum DisplayMode {
        /**
         * Order matters: ordinals travel in EXTRA_DATA_TYPE_SHOW, and 0 (SHOW_MAIN_VIEW) is what a
         * missing key yields.
         */
        SHOW_MAIN_VIEW,
        SHOW_RINGING_ALARM,
        SHOW_INFORMATION_VIEW
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Orientation is locked, landscape on tablets and portrait otherwise;
        // onConfigurationChanged applies the same rule.
        if (CommonUtils.isTablet(App.getAppContext())) {
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_motion_alert_alarm);

        // Runs after setContentView so the inflated layout is already under the decor view.
        applyViewStyle(App.getAppContext());

        instance = this;
        // ReceiverScreen reads this, so it is null until onCreate reaches here.
        settingsManager = new SettingsManager(App.getAppContext());

        // The unlock (user present) broadcast comes from the system, so the screen receiver is
        // registered on this activity while it exists.
        receiverScreen = new ReceiverScreen();
        registerReceiver(receiverScreen, new IntentFilter(Intent.ACTION_USER_PRESENT));
        
        // If no mode requested, default to show alarm
        DisplayMode mode = DisplayMode.SHOW_RINGING_ALARM;
        // Any extras bundle selects the mode: with no EXTRA_DATA_TYPE_SHOW key getInt returns 0,
        // which is SHOW_MAIN_VIEW, not the ringing alarm. Values outside 0 to 2 throw.
        if (getIntent().getExtras() != null) {
            mode = DisplayMode.values()[getIntent().getExtras().getInt(EXTRA_DATA_TYPE_SHOW)];
        }

        // True only with a WhiteMarkHelper instance and when both antitheft and motion alert
        // report that activation is required.
        boolean activationRequired = WhiteMarkHelper.getInstance() != null && AntitheftManager.getInstance().isActivationRequired() && MotionAlertModule.getInstance().isActivationRequired();

        if (mode == DisplayMode.SHOW_MAIN_VIEW) {
            // When activated but still requiring activation, the activation fragment is shown;
            // mainViewPending lets ANTITHEFT_ACTIVE_OK in onFragmentResult lead on to the main view.
            if (com.syvetra.license.LicenseUtils.getInstance().isActivated(App.getAppContext()) && activationRequired) {
                // Show fragment requesting the activation
                showPendingFragment();

                mainViewPending = true;

            }
            else {
                // The activity stays open only when both hold; every other case closes it and
                // opens MainActivity.
                if (isMainViewAvailable() && activationRequired) {
                    // Main view can be shown, nothing to do
                }
                else {
                    // Main view not available, close and open the main activity
                    closeAlert();
                    // closeAlert has already called finish; startActivity still launches
                    // MainActivity from this context.
                    Log.d(TAG, "Launch main activity");

                    Intent main = new Intent(App.getAppContext(), MainActivity.class );

                    startActivity(main);
                }
            }

        }
        else {
            // The ringing and information views are shown by the alert fragment.
            showAlertFragment(mode);
        }

        // Use analyticsmanager to track events
        if (MarketingAnalyticsManager.getInstance().isEnabled()) {

            Bundle params = new Bundle();
            params.putString(com.syvetra.marketing.AnalyticsTracker.UserProperty.PROPERTY_FEATURE.getLabel(), "MotionAlertActivity");
            MarketingAnalyticsManager.getInstance().trackEvent(com.syvetra.marketing.AnalyticsTracker.AnalyticsEvent.EVENT_VIEW_FEATURE, params);

        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiverScreen);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Helper function to determine if is ok to show the main view based active module settings
     *
     * @return true if main view can be shown, false otherwise.
     */
    private boolean isMainViewAvailable() {
        // All four checks must pass; any false result makes onFragmentResult show the activation fragment
        // again.
        return AntitheftActivationFragment.isPhotoAlertEnabled() &&
                AntitheftManager.getInstance().isMotionAlertReady() &&
                AntitheftActivationFragment.isLocationEnabled() &&
                AntitheftActivationFragment.isDeviceAdminActive();
    }

    /**
     * Shows the fragment to activate the service.
     *
     */
    private void showPendingFragment() {

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        AntitheftActivationFragment fragment = new AntitheftActivationFragment();
        fragment.onItemSelected(this);

        // Show
        fragmentTransaction.add(R.id.fragment_container, fragment, fragment.getClass().getName());
        // A back stack entry is added so the inclusive pop in closeAlert or showAlertFragment
        // removes this fragment.
        fragmentTransaction.addToBackStack(fragment.getClass().getName());
        fragmentTransaction.commit();
    }

    /**
     * Shows alert fragment with desired view
     *
     * @param mode Desired view to show
     */
    private void showAlertFragment(DisplayMode mode) {

        FragmentManager fm =  getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        Bundle extras = new Bundle();
        // Passed by ordinal, read back with DisplayMode.values(); reordering DisplayMode changes
        // the meaning of stored values.
        extras.putInt(EXTRA_DATA_TYPE_SHOW, mode.ordinal());

        FragmentAntitheftMotionAlert fragment = new FragmentAntitheftMotionAlert();
        fragment.setPendingArguments(extras);
        fragment.onItemSelected(this);

        // Pops every entry first, so only the alert fragment remains. The pop is enqueued before
        // this transaction's commit and so executes first.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // Show
        fragmentTransaction.add(R.id.fragment_container, fragment, fragment.getClass().getName());
        fragmentTransaction.addToBackStack(fragment.getClass().getName());
        fragmentTransaction.commit();
    }

    /**
     * Shows myaccount promo fragment
     *
     * @param validationExpired         Not used
     * @param showPromoReminder         Toggle to show or not the promo reminder
     * @param showValidationReminder    Toggle to show or not the validation reminder
     */
    private void showPromoFragment(boolean validationExpired, boolean showPromoReminder, boolean showValidationReminder) {

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        Bundle extras = new Bundle();
        extras.putBoolean("SHOW_PROMO", showPromoReminder);
        extras.putBoolean("SHOW_VALIDATION_REMINDER", showValidationReminder);

        com.syvetra.myaccount.MyAccountMainFragment fragment = new com.syvetra.myaccount.MyAccountMainFragment();
        fragment.setArguments(extras);
        //Listen to when user closes fragment
        fragment.onItemSelected(this);
        // Show
        fragmentTransaction.add(R.id.fragment_container, fragment, fragment.getClass().getName());
        fragmentTransaction.addToBackStack(fragment.getClass().getName());
        fragmentTransaction.commit();
    }

    /**
     * Sets the styles for the view
     *
     * @param context Current context
     */
    private void applyViewStyle(Context context) {
        // Applied from the decor view so the whole content layout is reached.
        FontManager.applyFonts(context, (ViewGroup)getWindow().getDecorView());
    }

    /**
     * Callback for when one of the fragments contained by the activity returns a value
     * @param result Result from the interaction with the fragment
     * @param extras Extras related, if any, to the interaction
     */
    @Override
    public void onFragmentResult(int result, Bundle extras) {

        // Results are compared by FragmentResult ordinal. ANTITHEFT_ACTIVE_OK counts only while
        // mainViewPending is set; MY_ACCOUNT_FINISH always counts.
        if ((result == FragmentResults.FragmentResult.ANTITHEFT_ACTIVE_OK.ordinal() && mainViewPending) ||
                result == FragmentResults.FragmentResult.MY_ACCOUNT_FINISH.ordinal()) {
            // Activation or account interaction finished, check whether the main view can be shown

            if (isMainViewAvailable() == false) {
                // Main view not available yet, show activation again
                showPendingFragment();
            } else {

                // Motion alert is enabled only after isMainViewAvailable passes.
                AntitheftManager.getInstance().setMotionAlertEnabled(true);
                // Reset mainViewPending
                mainViewPending = false;

                // Reset main view
                showAlertFragment(ActivityMotionAlertAlarm.DisplayMode.SHOW_MAIN_VIEW);

            }
        }
        else if (result == FragmentResults.FragmentResult.ANTITHEFT_NO_ACCOUNT.ordinal() && com.syvetra.license.LicenseUtils.getInstance().hasMyAccount(ActivityMotionAlertAlarm.this)) {
            // Show the My Account promo
            showPromoFragment(false, true, false);
        }
        else {
            // Otherwise close
            mainViewPending = false;
            // Any unmatched result, including ANTITHEFT_ACTIVE_OK without mainViewPending, closes
            // the activity.
            closeAlert();
        }
    }

    /**
     * Configuration changed
     *
     * @param newConfig New configuration received
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged");
        if (CommonUtils.isTablet(App.getAppContext())) {
            // Forces the locked orientation into the configuration passed to super, matching the
            // request made in onCreate.
            newConfig.orientation = Configuration.ORIENTATION_LANDSCAPE;
        }
        else {
            newConfig.orientation = Configuration.ORIENTATION_PORTRAIT;
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Back navigation is disabled.
     */
    @Override
    public void onBackPressed()
    {
    }

    /**
     * Sends command to the service
     *
     * @param command Command to run, start/stop
     *
     * @return true if successful, false otherwenise
     */
    private boolean sendServiceCommand(String command) {
        Intent service = new Intent(App.getAppContext(), MonitorService.class);
        // The service reads the command from the action extra.
        service.putExtra("action", command);

        ComponentName cmp = App.getAppContext().startService(service);
        Log.i(TAG, command + " service " + cmp);
        // startService returns null when the service cannot be found, which is reported as a
        // failure.
        return cmp != null;
    }

    /**
     * Launches receiver to catch user unlock event
     */
    public class ReceiverScreen extends BroadcastReceiver

    {
        /**
         * Method called when receiving event
         *
         * @param context Current context
         * @param intent Intent that triggered the receiver.
         */
        @Override

        public void onReceive(Context context, Intent intent) {

            // Reacts only to ACTION_USER_PRESENT, which Android sends once the user unlocks past
            // the keyguard.
            if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {

                Log.i(TAG, "Stopping service");
                // Close only if the device is secured

                if (CommonUtils.isDeviceSecure(new Object[]{this})) {

                    // Stops the service and closes only when the device has a secure lock; without
                    // one the alert stays up after unlock.
                    if (!sendServiceCommand("stop")) {
                        Log.i(TAG, "Error stopping service");
                    }
                    else {
                        // The started flag is cleared only when the stop command was delivered, so
                        // a failed stop leaves it true.
                        settingsManager.setConfigBool(PreferenceKeys.antiTheftActivityMotionAlertStarted, false);
                    }
                    // Closes whether or not the stop succeeded.
                    instance.closeAlert();
                } else {
                    Log.i(TAG, "Secure lock not activated");
                }
            }
        }
    }

    /**
     * Close motion alert activity.
     */
    public void closeAlert() {
        // Clears every fragment entry at once, unless state is already saved, then finishes; called
        // from onCreate, onFragmentResult and ReceiverScreen.
        try {
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (IllegalStateException e) {
            Log.exception(e);
        }
        finish();
    }
}
