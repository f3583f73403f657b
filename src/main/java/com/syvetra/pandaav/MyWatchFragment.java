/*
 * Shows a paired watch's connection status and device name from WearHelper, plus a switch that
 * stores whether commands from the watch are allowed. A receiver for the connectivity-changed
 * action is registered on the application context in onCreateView and unregistered in
 * onDestroyView. The receiverRegistered flag keeps repeated calls from registering or
 * unregistering twice. The receiver refreshes the same three views that bindViews fills at
 * creation.
 */
package com.syvetra.pandaav;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;
import com.syvetra.utils.FontManager;
import com.syvetra.wear.WearHelper;
import com.syvetra.wear.WearIntents;

public class MyWatchFragment extends Fragment {
    public static final String TAG = "FragmentMyWatch";

    private Context appContext = null;
    private Activity activity = null;

    private View rootView = null;
    private View allowCommandsButton;
    private SwitchCompat allowCommandsSwitch;
    /**
     * Created in onCreateView before bindViews, which both reads and writes the allow-commands
     * value through it.
     */
    SettingsManager settings;

    private ImageView connectionStatusImage;
    private TextView connectionStatusText;
    private ConnectionStatusReceiver connectionReceiver;
    private TextView deviceNameText;

    /**
     * True only between a successful register and the matching unregister.
     */
    private boolean receiverRegistered = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        appContext = getActivity().getApplicationContext();
        activity = getActivity();

        settings = new SettingsManager(App.getAppContext());

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_my_watch, container, false);

        bindViews(rootView);

        applyStyle(appContext, rootView);

        // Registered after bindViews, so a broadcast arriving at once finds the status views
        // already set.
        toggleConnectionReceiver(true);

        if (MarketingAnalyticsManager.getInstance().isEnabled()) {
            Bundle params = new Bundle();
            params.putString(AnalyticsTracker.UserProperty.PROPERTY_FEATURE.getLabel(), "MyWatch");

            MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_VIEW_FEATURE, params);
        }

        return rootView;
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();

        toggleConnectionReceiver(false);
    }

    /**
     * Registers or unregisters the connectivity receiver on the application context, so both calls
     * must use that same context. If registerReceiver throws, the flag stays false and the
     * exception is only logged.
     */
    private void toggleConnectionReceiver(boolean enable) {
        try {
            if (enable) {
                if (false == receiverRegistered) {
                    IntentFilter connectionIntentFilter = new IntentFilter();
                    connectionIntentFilter.addAction(WearIntents.ACTION_CONNECTIVITY_CHANGED);

                    connectionReceiver = new ConnectionStatusReceiver();

                    App.getAppContext().registerReceiver(connectionReceiver, connectionIntentFilter);

                    receiverRegistered = true;
                }
            } else {
                if (receiverRegistered) {
                    App.getAppContext().unregisterReceiver(connectionReceiver);
                    receiverRegistered = false;
                }
            }
        } catch (Exception e) {
            com.syvetra.pandaavapi.utils.Log.exception(e);
        }
    }

    private class ConnectionStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i(TAG, "MyWatchConnectionStatusReceiver onReceive");

            try {
                // A broadcast with a null action would throw here; the catch logs it.
                if (intent.getAction().equals(WearIntents.ACTION_CONNECTIVITY_CHANGED)) {
                    refreshConnectionStatus();
                } else {
                    Log.i(TAG, "invalid event");
                }
            } catch (Exception e) {
                com.syvetra.pandaavapi.utils.Log.exception(e);
            }
        }

        /**
         * Each view is updated only if it is bound. isConnected is queried separately for the
         * image and for the text.
         */
        private void refreshConnectionStatus() {
            Log.i(TAG, "refreshConnectionStatusUI");

            if (null != connectionStatusImage) {
                connectionStatusImage.setImageResource(WearHelper.getInstance().isConnected() ? R.drawable.wear_connected: R.drawable.wear_disconnected);
            }

            if (null != connectionStatusText) {
                connectionStatusText.setText(WearHelper.getInstance().isConnected() ? R.string.status_connected: R.string.status_disconnected);
            }

            if (null != deviceNameText) {
                deviceNameText.setText(WearHelper.getInstance().getDeviceName());
            }
        }
    }

    private void applyStyle(Context context, View  currentView)
    {
        FontManager.applyFonts(context, currentView);
    }

    private void bindViews(View fragmentView) {
        allowCommandsButton = fragmentView.findViewById(R.id.my_watch_allow_commands_button);
        allowCommandsSwitch = (SwitchCompat) fragmentView.findViewById(R.id.my_watch_allow_commands_main_view_check);

        connectionStatusImage = (ImageView) fragmentView.findViewById(R.id.my_watch_connection_status_image);
        connectionStatusText = (TextView) fragmentView.findViewById(R.id.my_watch_connection_status_text);

        deviceNameText = (TextView) fragmentView.findViewById(R.id.my_watch_device_name);

        // The listener is attached before the setChecked call below. If the stored value differs
        // from the layout's default state, that call fires it once, writing the same value back
        // and sending an analytics event.
        allowCommandsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Reading the switch gives the same value as the isChecked argument; the value is
                // stored under wearAtAllowCommands, with false as the default when read.
                settings.setConfigBool(PreferenceKeys.wearAtAllowCommands, allowCommandsSwitch.isChecked());

                Analytics.sendEvent("Wear",
                                        "Allow_commands",
                        allowCommandsSwitch.isChecked() ? "ON" : "OFF");
            }
        });

        allowCommandsSwitch.setChecked(settings.getConfigBoolean(PreferenceKeys.wearAtAllowCommands, false));

        allowCommandsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the whole row toggles the switch, so the change goes through the same
                // listener, save and analytics.
                allowCommandsSwitch.setChecked(! allowCommandsSwitch.isChecked());
            }
        });

        // Initial status; after this, changes arrive through ConnectionStatusReceiver.
        connectionStatusImage.setImageResource(WearHelper.getInstance().isConnected() ? R.drawable.wear_connected: R.drawable.wear_disconnected);
        connectionStatusText.setText(WearHelper.getInstance().isConnected() ? R.string.status_connected: R.string.status_disconnected);

        deviceNameText.setText(WearHelper.getInstance().getDeviceName());
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.sendScreenView("My_Watch");
    }
}
