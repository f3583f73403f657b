package com.syvetra.antitheft;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syvetra.pandaav.FragmentResults;
import com.syvetra.pandaav.ItemCallback;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaav.FragmentResultCallback;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;
import com.syvetra.utils.FontManager;

/**
 * Motion alert screen. The main view arms and disarms the monitoring (MonitorService "start" and
 * "stop"), the ringing view silences a ringing alarm ("stop_alarm") and the information view
 * explains the feature. The view shown comes from the ActivityMotionAlertAlarm.EXTRA_DATA_TYPE_SHOW
 * ordinal of the pending arguments; without them the main view is shown, or the ringing view while
 * the alarm rings.
 */
public class FragmentAntitheftMotionAlert extends Fragment implements ItemCallback
{
    private static final String TAG = "FragmentAntitheftMotionAlert";

    private FragmentResultCallback listener = null;
    private Bundle pendingArguments = null;
    private View rootView = null;
    private SettingsManager settings = null;
    private ActivityMotionAlertAlarm.DisplayMode mode = ActivityMotionAlertAlarm.DisplayMode.SHOW_MAIN_VIEW;

    /**
     * Arguments read when the view is created; they carry the display mode ordinal.
     */
    public void setPendingArguments(Bundle arguments)
    {
        pendingArguments = arguments;
    }

    @Override
    public void onItemSelected(FragmentResultCallback listener)
    {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_antitheft_motion_alert, container, false);
        settings = new SettingsManager(App.getAppContext());
        FontManager.applyFonts(App.getAppContext(), rootView);

        Bundle arguments = pendingArguments != null ? pendingArguments : getArguments();
        if (arguments != null && arguments.containsKey(ActivityMotionAlertAlarm.EXTRA_DATA_TYPE_SHOW)) {
            mode = ActivityMotionAlertAlarm.DisplayMode.values()[arguments.getInt(ActivityMotionAlertAlarm.EXTRA_DATA_TYPE_SHOW)];
        }
        else if (settings.getConfigBoolean(PreferenceKeys.antiTheftActivityMotionAlertRinging, false)) {
            mode = ActivityMotionAlertAlarm.DisplayMode.SHOW_RINGING_ALARM;
        }

        Log.i(TAG, "onCreateView mode " + mode);
        showView(mode);
        return rootView;
    }

    /**
     * Shows the layout part of the given mode and hides the other two.
     */
    private void showView(ActivityMotionAlertAlarm.DisplayMode newMode)
    {
        mode = newMode;
        rootView.findViewById(R.id.motion_alert_main_layout).setVisibility(
                mode == ActivityMotionAlertAlarm.DisplayMode.SHOW_MAIN_VIEW ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.motion_alert_ringing_layout).setVisibility(
                mode == ActivityMotionAlertAlarm.DisplayMode.SHOW_RINGING_ALARM ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.motion_alert_information_layout).setVisibility(
                mode == ActivityMotionAlertAlarm.DisplayMode.SHOW_INFORMATION_VIEW ? View.VISIBLE : View.GONE);

        if (mode == ActivityMotionAlertAlarm.DisplayMode.SHOW_MAIN_VIEW) {
            setupMainView();
        }
        else if (mode == ActivityMotionAlertAlarm.DisplayMode.SHOW_RINGING_ALARM) {
            setupRingingView();
        }
        else {
            setupInformationView();
        }
    }

    private void setupMainView()
    {
        final boolean started = settings.getConfigBoolean(PreferenceKeys.antiTheftActivityMotionAlertStarted, false);

        TextView status = (TextView) rootView.findViewById(R.id.motion_alert_status_text);
        status.setText(started ? R.string.motion_alert_status_started : R.string.motion_alert_status_stopped);

        Button startButton = (Button) rootView.findViewById(R.id.motion_alert_start_button);
        startButton.setText(started ? R.string.motion_alert_stop_button : R.string.motion_alert_start_button);
        // Monitoring can only be armed while the motion alert module is active.
        startButton.setEnabled(started || MotionAlertModule.getInstance().isActive());
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (started) {
                    // MonitorService also clears the started flag on "stop"; clear it here so the view redraws at once.
                    sendServiceCommand("stop");
                    settings.setConfigBool(PreferenceKeys.antiTheftActivityMotionAlertStarted, false);
                }
                else if (sendServiceCommand("start")) {
                    settings.setConfigBool(PreferenceKeys.antiTheftActivityMotionAlertStarted, true);
                }
                setupMainView();
            }
        });

        rootView.findViewById(R.id.motion_alert_settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyListener(FragmentResults.FragmentResult.ANTITHEFT_MOTION_ALERT_SETTINGS_SHOW);
            }
        });

        rootView.findViewById(R.id.motion_alert_information_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showView(ActivityMotionAlertAlarm.DisplayMode.SHOW_INFORMATION_VIEW);
            }
        });
    }

    private void setupRingingView()
    {
        rootView.findViewById(R.id.motion_alert_stop_alarm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Silences the alarm; the monitoring goes on and can trigger again.
                sendServiceCommand("stop_alarm");
                showView(ActivityMotionAlertAlarm.DisplayMode.SHOW_MAIN_VIEW);
            }
        });
    }

    private void setupInformationView()
    {
        rootView.findViewById(R.id.motion_alert_information_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings.setConfigBool(PreferenceKeys.antiTheftActivityMotionAlertRememberHelp, true);
                showView(ActivityMotionAlertAlarm.DisplayMode.SHOW_MAIN_VIEW);
            }
        });
    }

    /**
     * Sends a command (start, stop, stop_alarm) to the monitor service in its "action" extra.
     *
     * @return true if the service was found
     */
    private boolean sendServiceCommand(String command)
    {
        Context context = App.getAppContext();
        Intent service = new Intent(context, MonitorService.class);
        service.putExtra("action", command);

        ComponentName cmp = context.startService(service);
        Log.i(TAG, command + " service " + cmp);
        return cmp != null;
    }

    /**
     * Sends the result ordinal to the listener, if one was given.
     */
    private void notifyListener(FragmentResults.FragmentResult result)
    {
        if (listener != null) {
            listener.onFragmentResult(result.ordinal(), null);
        }
    }
}
