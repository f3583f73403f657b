/*
 * Shows a support-mode screen that explains how often reports are sent automatically and lets the
 * user send a support report by hand. onCreateView inflates the layout, applies fonts, binds the
 * three views and renders the initial state. It also logs a feature-view event when marketing
 * analytics is enabled. The button calls sendReport, which checks connectivity and then either
 * shows an error or starts a background thread that sends a ticket. Each call to updateState
 * redraws the texts from a ReportState value.
 */
package com.syvetra.pcop;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.support.SupportManager;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;
import com.syvetra.utils.FontManager;
import com.syvetra.utils.InternetUtils;
import com.syvetra.utils.ProductStrings;

public class SupportManagedFragment extends Fragment {

    // Fragment identifier tag
    public static final String SUPPORT_MODE_TAG = "FragmentSupportModeManaged";

    /**
     * REPORT_NOT_SENT keeps the default texts, and each of the other two values replaces the
     * action description.
     */
    private enum ReportState {REPORT_NOT_SENT, CONNECTIVITY_ERROR, REPORT_SENT_BY_USER }

    private View rootView = null;
    private Context context = null;

    private TextView descriptionText = null;
    private TextView actionDescriptionText = null;
    private Button actionButton = null;

    /***
     * Called when the fragment is created.
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The application context is stored for buildDescription's SettingsManager, and
        // getActivity() must be non-null here, so the fragment has to be attached.
        context = getActivity().getApplicationContext();
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.pcop_fragment_support_mode, container, false);

        applyStyle(App.getAppContext(), rootView);

        // bindViews must run before updateState, because updateState dereferences all three view
        // fields.
        bindViews(rootView);

        updateState(ReportState.REPORT_NOT_SENT);

        if (MarketingAnalyticsManager.getInstance().isEnabled()) {
            Bundle bundle = new Bundle();
            bundle.putString(AnalyticsTracker.UserProperty.PROPERTY_FEATURE.getLabel(), "Support");
            MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_VIEW_FEATURE, bundle);
        }

        return rootView;
    }

    private void applyStyle(Context context, View view) {
        FontManager.applyFonts(context, view);
    }

    // Gets the necessary view references
    private void bindViews(View view) {
        descriptionText = (TextView) view.findViewById(R.id.pcopSupportDescriptionText);
        actionButton = (Button) view.findViewById(R.id.pcopSupportActionButton);
        actionDescriptionText = (TextView) view.findViewById(R.id.pcopSupportActionDescription);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reported on every start, so returning to the screen logs another view.
        com.syvetra.utils.Analytics.sendScreenView("PCOP_Support_Mode");
    }

    /***
     * Updates the content displayed on the screen, based on the ReportState value
     * @param reportState report state
     */
    private void updateState(ReportState reportState) {
        // Default state
        actionDescriptionText.setText(getString(R.string.support_mode_screen_action_description));
        // The description is rebuilt on every state change, so it reads the current interval
        // setting each time.
        descriptionText.setText(buildDescription());

        // Add an onClick listener
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendReport();
            }
        });

        // Display the connectivity error or the report sent state
        if (reportState == ReportState.CONNECTIVITY_ERROR) {
            actionDescriptionText.setText(getString(R.string.support_mode_screen_error_connectivity));
        } else if (reportState == ReportState.REPORT_SENT_BY_USER) {
            // updateState never calls setEnabled(true), so once disabled the button stays disabled
            // for this view.
            actionButton.setEnabled(false);
            actionDescriptionText.setText(getString(R.string.support_mode_screen_report_sent));
        }
    }

    /***
     * Constructs a String that describes the Fragment Layout, featuring the hours from when the report will be sent
     * @return description String
     */
    private String buildDescription() {
        SettingsManager settingsManager = new SettingsManager(context);
        // The setting is in minutes, with a default of 1440, and it is converted to rounded hours:
        // 1440 gives 24, and 90 gives 1.5, which rounds to 2.
        int supportReportIntervalHours = Math.round(settingsManager.getConfigInt(PreferenceKeys.supportAutoAlarmPeriodMinutes, 1440) / 60f);
        // Joins three parts with blank lines between them, and only the third is a format string
        // that receives the hour count.
        return ProductStrings.getInstance().getString(R.string.support_mode_screen_description_part_1) + "\n\n" +
        ProductStrings.getInstance().getString(R.string.support_mode_screen_description_part_2) + "\n\n" +
        String.format(getString(R.string.support_mode_screen_description_part_3), supportReportIntervalHours);
    }

    /***
     * Action to perform when the button is clicked
     */
    private void sendReport() {
        // When offline, no report is attempted and only the error text is shown.
        if (!InternetUtils.isNetworkConnected(App.getAppContext())) {
            Log.d(SUPPORT_MODE_TAG, "sendReport: There's no connectivity");
            updateState(ReportState.CONNECTIVITY_ERROR);
        } else {
            Analytics.sendEvent("PCOP_SupportMode", "Report_sent_manually", "");
            // The thread is started before the UI switches to the sent state, so the screen shows
            // "sent" without waiting for sendTicket to finish or checking whether it succeeded.
            sendReportInBackground();
            updateState(ReportState.REPORT_SENT_BY_USER);
        }
    }

    private void sendReportInBackground() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(SUPPORT_MODE_TAG, "sendReportThreat: Kicking off the report sending in a new thread");
                // Runs off the main thread, and its result is not reported back to this fragment.
                new SupportManager().sendTicket();
            }
        });
        thread.start();
    }

}
