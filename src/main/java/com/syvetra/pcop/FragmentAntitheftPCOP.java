/*
 * Displays the corporate anti-theft status and lets the user toggle privacy mode when the
 * management console has enabled it. Every refresh goes through updateState, which reads the
 * license, anti-theft, device-admin, location and privacy settings and decides which views show.
 * updateState runs on first layout, after returns from system settings or the privacy dialog, on a
 * local broadcast about the anti-theft inventory, and when the console's privacy-mode permission
 * changes. The privacy switch opens a dialog whose answer comes back through onFragmentResult, and
 * any real change is stored and then synced in the background.
 */
package com.syvetra.pcop;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvetra.antitheft.AntitheftActivationFragment;
import com.syvetra.antitheft.AntitheftManager;
import com.syvetra.antitheft.DeviceAdminManager;
import com.syvetra.corporatecommons.AccountManagerFactory;
import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.pandaav.FragmentResults;
import com.syvetra.pandaav.ItemCallback;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaav.FragmentResultCallback;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;
import com.syvetra.utils.FontManager;
import com.syvetra.utils.IntentsUtils;
import com.syvetra.utils.ProductStrings;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

/**
 * Shows the corporate anti-theft state and lets the user switch privacy mode when the console
 * allows it. It also takes the privacy dialog's result through onFragmentResult.
 */
public class FragmentAntitheftPCOP extends Fragment implements ItemCallback, FragmentResultCallback, SettingsManager.OnItemChange {
    public static final String TAG="FragmentAntitheftPCOP";
    /**
     * These request codes let onActivityResult tell which screen returned: the device-admin
     * prompt, the location settings, or the privacy dialog (through its target fragment).
     */
    public static final int REQUEST_DEVICE_ADMIN = 3011;
    public static final int REQUEST_LOCATION_SETTINGS = 3012;
    public static final int REQUEST_PRIVACY_MODE = 3013;
    private View rootView = null;
    /**
     * Holds the application context rather than the activity, so the SettingsManager built in
     * updateState is not tied to the activity's lifetime.
     */
    private Context context = null;
    /**
     * Receives the callback passed to onItemSelected. Nothing else in this class reads it.
     */
    private FragmentResultCallback listener = null;

    private View rootLayout = null;
    private TextView titleView = null;
    private TextView descriptionView = null;
    private View privacyView = null;
    private SwitchCompat privacySwitch = null;
    private View errorView = null;
    private TextView errorDescriptionView = null;
    private Button errorButton = null;

    private ImageView imageView = null;
    private View titleLayout = null;

    /**
     * The receiver and its flag are set together in registerReceiver and cleared together in
     * unregisterReceiver, so registered is true exactly while receiver is non-null and registered.
     */
    private GenericReceiver receiver;
    private boolean registered = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // The context must be set before updateState runs a few lines below, because updateState
        // builds its SettingsManager from it.
        context = getActivity().getApplicationContext();


        rootView = inflater.inflate(R.layout.pcop_fragment_antitheft, container, false);
        applyTheme(App.getAppContext(), rootView);

        // The views must be bound before updateState, which calls setText and setVisibility on
        // every one of these fields.
        bindViews(rootView);

        updateState();

        // Listen to privacy mode changes
        SettingsManager localSettings = new SettingsManager(App.getAppContext());
        // Registers only for the console's allow flag, so that switching privacy mode on or off
        // from the console shows or hides the toggle without reopening the screen.
        localSettings.addListener(PreferenceKeys.antiTheftPrivacyModeAllowed,this);

        // Register to intents
        registerReceiver();

        // Track screen view
        if( MarketingAnalyticsManager.getInstance().isEnabled()) {
            Bundle properties = new Bundle();
            properties.putString(AnalyticsTracker.UserProperty.PROPERTY_FEATURE.getLabel(), "Anti-theft-Corporate");
            MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_VIEW_FEATURE, properties);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with registerReceiver in onCreateView. The receiver is held by the local
        // broadcast manager, so without this it would keep calling updateState on views of a
        // destroyed layout.
        unregisterReceiver();
    }

    private void applyTheme(Context context, View view) {
        FontManager.applyFonts(context, view);
        return;
    }

    private void bindViews(View v) {
        titleView = (TextView) v.findViewById(R.id.pcop_at_title);
        titleLayout = v.findViewById(R.id.pcop_at_title_layout);
        descriptionView = (TextView) v.findViewById(R.id.pcop_at_description);
        privacyView = v.findViewById(R.id.pcop_at_action_privacy);
        privacySwitch = (SwitchCompat) v.findViewById(R.id.pcop_at_action_privacy_toggle);
        errorView = v.findViewById(R.id.pcop_at_action_error);
        errorDescriptionView = (TextView) v.findViewById(R.id.pcop_at_error_description);
        errorButton = (Button)v.findViewById(R.id.pcop_at_error_button);
        rootLayout = v.findViewById(R.id.pcop_at_root_layout);
        imageView = (ImageView)v.findViewById(R.id.pcop_at_image);
        return;
    }

    @Override
    public void onItemSelected(FragmentResultCallback listener) {
        this.listener = listener;
        return;
    }

    /**
     * Checks run in a fixed priority order, and the first one that fails sets the layout. For
     * example, with a license, anti-theft enabled, device admin granted and location off, the
     * title says enabled, the error view shows the no-location message, and its button opens
     * location settings. Only when every prerequisite passes does the privacy toggle appear, and
     * only if the console allows it.
     */
    private void updateState(){
        // Each call builds a new SettingsManager, so the values read below are the current ones
        // stored at the time of the refresh.
        SettingsManager localSettings = new SettingsManager(context);

        // Check if AT is available
        AntitheftManager atm = AntitheftManager.getInstance();
        boolean isAtActive = atm.isEnabled();
        // If the license has no anti-theft feature, this branch is chosen before the enabled state
        // is checked, so the license message wins even when anti-theft is on.
        if( WhiteMarkHelper.getInstance().isAvailable(IdsWhiteMark.HAS_ANTITHEFT)==false){
            descriptionView.setText(R.string.license_device_no_license);
            titleView.setText(R.string.antitheft_enable_title);
            errorView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            privacyView.setVisibility(View.GONE);
            imageView.setImageResource(R.drawable.location_desact);

        }else if( !isAtActive ){
            Log.d(TAG,"AT is deactivated");
            descriptionView.setText(R.string.pcop_antitheft_deactivated_by_admin);
            titleView.setText(R.string.antitheft_enable_title);
            errorView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            privacyView.setVisibility(View.GONE);
            imageView.setImageResource(R.drawable.location_desact);

        }else {
            // Common description for the three cases
            titleView.setText(R.string.pcop_antitheft_enabled_title);
            descriptionView.setText(R.string.pcop_antitheft_enabled_description);
            // device is protected
            imageView.setImageResource(R.drawable.map_marker_location);

            // Check device admin
            final boolean isDeviceAdminActive = AntitheftActivationFragment.isDeviceAdminActive();
            // Check if the device has active location
            final boolean isLocationEnabled = AntitheftActivationFragment.isLocationEnabled();
            // Check if Privacy Mode is configured from corporate console
            boolean privacyModeAllowed = localSettings.getConfigBoolean(PreferenceKeys.antiTheftPrivacyModeAllowed, false);
            // Get privacy mode value
            boolean privacyModeActive = localSettings.getConfigBoolean(PreferenceKeys.antiTheftPmActive, false);


            // Launch checks. First we need dev admin and location. Then privacy mode. If nothing missed
            // show normal active description
            if (isDeviceAdminActive == false) {
                Log.d(TAG, "We dont have dev admin permissions");
                errorView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                privacyView.setVisibility(View.GONE);
                errorDescriptionView.setText(ProductStrings.getInstance().getString(R.string.pcop_antitheft_error_devadmin));
                // The click listener is replaced on every refresh, so the button always opens
                // whatever the currently shown error asks for.
                errorButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchDeviceAdminSettings();
                        return;
                    }
                });


            } else if (isLocationEnabled == false) {
                Log.d(TAG, "Device location services are disabled");
                errorView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                privacyView.setVisibility(View.GONE);
                errorDescriptionView.setText(R.string.pcop_antitheft_error_no_location);
                errorButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchLocationSettings();
                        return;
                    }
                });

            } else if( privacyModeAllowed == true) {
                Log.d(TAG, "Device location services are disabled");
                errorView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                privacyView.setVisibility(View.VISIBLE);
                // Removing the error button's listener keeps a click handler left over from an
                // earlier error state from firing while the button is hidden.
                errorButton.setOnClickListener(null);
                // The switch reflects the stored privacy-mode value, not the console's allow flag,
                // which only decides whether the row is visible.
                privacySwitch.setChecked(privacyModeActive);
                privacySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Log.d(TAG, "onClick: Privacy mode has been : " + (privacySwitch.isChecked() ? "activated" : "deactivated"));
                        // Turning the switch on does not save anything at this point. The value is
                        // saved only after the dialog answers. Turning it off saves right away.
                        if( privacySwitch.isChecked()) {
                            showPrivacyModeDialog();
                        }else{
                            setPrivacyMode(false);
                        }
                    }
                });

                // Set listener for privacy mode
                privacyView.setOnClickListener( new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        // A tap anywhere on the row toggles the switch. That fires the
                        // checked-change listener above, so the row and the switch share the same
                        // dialog and save path.
                        privacySwitch.setChecked(!privacySwitch.isChecked());
                    }
                });
            }else{
                Log.d(TAG, "Privacy mode not allowed");
                errorView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                privacyView.setVisibility(View.GONE);
            }
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        // Sends a screen view on every start, including when the user comes back from the settings
        // screens opened here.
        Analytics.sendScreenView("PCOP_Antitheft");

    }

    private void launchDeviceAdminSettings(){
        Log.d(TAG,"Launch dev Admin settings");
        // Names DeviceAdminManager as the admin component that the system prompt asks the user to
        // activate.
        ComponentName mDeviceAdmin
                = new ComponentName(App.getAppContext(), DeviceAdminManager.class);

        Intent intent = new Intent(
                DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdmin);
        // The system device-admin prompt shows this product-specific explanation to the user.
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                ProductStrings.getInstance().getString(R.string.device_admin_explanation));
        startActivityForResult(intent,REQUEST_DEVICE_ADMIN);
    }

    private void launchLocationSettings(){
        Log.d(TAG,"Launch location settings");
        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Uses a request code so that returning from location settings reaches onActivityResult
        // and triggers a refresh.
        IntentsUtils.startActivitySecure(this,intent,REQUEST_LOCATION_SETTINGS,false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResultCalled requestCode " + requestCode + " resultCode " + resultCode);

        if (requestCode == REQUEST_DEVICE_ADMIN) {
            // Refreshes only when admin was granted. If the user declines, the admin error stays
            // as it was without a refresh.
            if (resultCode == Activity.RESULT_OK) {
                Log.i(TAG, "Device Admin Activated");
                updateState();
            }
        }else if (requestCode == REQUEST_LOCATION_SETTINGS) {
            // Location settings give no useful result code, so the screen always refreshes to read
            // the current location state.
            updateState();
        }else if (requestCode == REQUEST_PRIVACY_MODE) {
            updateState();
        }else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showPrivacyModeDialog(){
        Log.i(TAG, "Launching privacy mode activation dialog");
        PrivacyModeDialog dialog = new PrivacyModeDialog ();
        // The target request code makes onActivityResult refresh the screen, and onItemSelected
        // routes the answer to onFragmentResult.
        dialog.setTargetFragment(this, REQUEST_PRIVACY_MODE);
        dialog.onItemSelected(this);
        // The user must answer. The switch stays checked until onFragmentResult sets its final value.
        dialog.setCancelable(false);
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        dialog.show(getActivity().getSupportFragmentManager(), "");

    }

    @Override
    public void onFragmentResult(int action, Bundle result) {
        Log.i(TAG, "onFragmentResult");

        // Control wich dialog calls us back
        if( action == FragmentResults.FragmentResult.PCOP_DIALOG_PRIVACY_MODE_RESULT.ordinal()) {
            // If the key is missing, Bundle.getBoolean returns false, so a result without a value
            // counts as declined.
            Boolean privacyAllowed = result.getBoolean(FragmentResults.genericBooleanValue );
            setPrivacyMode(privacyAllowed);

            // If the user declined, the switch goes from checked to unchecked and its listener
            // calls setPrivacyMode(false) a second time. That second call finds the stored value
            // already false, so it neither syncs nor sends analytics again.
            privacySwitch.setChecked(privacyAllowed);
            Log.d(TAG, "onFragmentResult: Privacy mode is " + (privacyAllowed ? "enabled" : "disable"));
        }else{
            Log.i(TAG, "Unknown result " + action);
        }
        return;
    }

    /**
     * Always writes the value, but syncs and reports analytics only when it differs from the
     * stored value, so repeated calls with the same value cost no network work. For example,
     * stored false then true gives one sync and one "PrivacyMode_enabled" event, and a second call
     * with true gives neither.
     */
    private void setPrivacyMode(boolean privacyAllowed){
        SettingsManager localSettings = new SettingsManager(App.getAppContext());
        boolean oldPrivacyModeActive = localSettings.getConfigBoolean(PreferenceKeys.antiTheftPmActive, false);
        localSettings.setConfigBool(PreferenceKeys.antiTheftPmActive,privacyAllowed);
        if( oldPrivacyModeActive != privacyAllowed) {
            syncCorporateSettings();
            // Send analytics event
            Analytics.sendEvent("PCOP_Antitheft",privacyAllowed?"PrivacyMode_enabled":"PrivacyMode_disabled","");
        }
    }

    /**
     *
     * Sync corporate settings
     */
    private void syncCorporateSettings(){
        // The sync runs on a new thread, so the settings listener or dialog callback that called
        // this returns right away. A thread is started for each actual change.
        new Thread(new Runnable() {
            public void run() {
                AccountManagerFactory.getProtectionManager().syncSettings(false, false);

            }
        }).start();
        return;
    }

    @Override
    public void onItemChangeCallback(String key, Object oldValue, Object newValue) {
        // Only the console's allow flag triggers a refresh. Other keys reported through this
        // callback are ignored.
        if( key.equals(PreferenceKeys.antiTheftPrivacyModeAllowed)){
            updateState();
        }
        return;
    }

    /**
     * An inner, non-static class, so each instance can call this fragment's updateState.
     */
    public class GenericReceiver extends BroadcastReceiver {

        public GenericReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i(TAG, "GenericReceiver onReceive");
            String action = intent.getAction();

            Log.i(TAG, "GenericReceiver action: " + action);

            // compareTo returning 0 means the strings are equal. Only the inventory-changed action
            // leads to a refresh, and any other action is just logged.
            if( action.compareTo("com.syvetra.antitheft.MESSAGE_ANTITHEFT_INVENTORY_CHANGED") == 0) {
                // Saved inventory updated, update UI
                Log.i(TAG, "Antitheft changed");
                // Local broadcasts are delivered on the main thread, so touching views here is
                // allowed.
                updateState();

                return;
            }else{
                Log.i(TAG, "unknown intent " + action);
            }
            return;
        }
    }
    /**
     * Listen for intent depending of tasks being executed
     */
    private void registerReceiver(){
        // The flag makes registration happen once per registered period, and lets
        // unregisterReceiver skip the call when nothing is registered. Unregistering an unknown
        // receiver throws IllegalArgumentException.
        if( registered==false){
            Log.i(TAG,"Register to notifications");

            IntentFilter filter = new IntentFilter();
            // Add intent here
            filter.addAction("com.syvetra.antitheft.MESSAGE_ANTITHEFT_INVENTORY_CHANGED");

            // A new receiver is created for each registration period, and unregisterReceiver drops
            // the reference afterward.
            receiver = new GenericReceiver();
            // The module sends this action as a local broadcast. Its lifetime depends only on the
            // explicit unregister in onDestroyView.
            LocalBroadcastManager.getInstance(App.getAppContext()).registerReceiver(receiver, filter);
            registered = true;
        }

        return;
    }

    private void unregisterReceiver(){
        // Doing nothing when unregistered lets onDestroyView call this safely even if registration
        // never happened.
        if( registered==true){
            Log.i(TAG,"Unregister to notifications");
            LocalBroadcastManager.getInstance(App.getAppContext()).unregisterReceiver(receiver);
            receiver = null;
            registered = false;
        }
        return;
    }
}
