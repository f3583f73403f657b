/*
 * Builds a contact-support screen with a primary button, a secondary button and an optional FAQ
 * button. The mode passed in the arguments (email or salesforce) decides their labels and targets.
 * onCreateView binds the views, reads the mode and may request support mode right away. It does
 * this in email mode when persistent logging is on, and otherwise when SupportManager reports
 * support active. It then styles and configures the buttons. Support mode is requested through the
 * FragmentResultCallback stored by onItemSelected; if none is set, MainActivity is started
 * instead. The callback has to be stored before onCreateView for the automatic request to reach
 * it.
 */
package com.syvetra.pandaav;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;
import com.syvetra.support.SupportManager;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.FontManager;
import com.syvetra.utils.ProductStrings;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

public class ContactFragment extends Fragment implements ItemCallback {
    public static final String TAG = "FragmentContact";
    /**
     * The argument under this key holds the name of a ContactDisplayMode constant.
     */
    public static final String DISPLAY_MODE_KEY = "FragmentContact.DisplayModeKeyParam";

    private Context appContext;
    private FragmentResultCallback listener;

    private ContactDisplayMode displayMode;
    private View primaryButton;
    private View secondaryButton;
    private View emailThirdButton;
    private View salesforceThirdButton;


    private TextView primaryButtonText;
    private TextView secondaryButtonText;
    private TextView titleText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View contactFragLayout = inflater.inflate(R.layout.fragment_contact, container, false);
        appContext = App.getAppContext();

        bindViews(contactFragLayout);

        Bundle params = this.getArguments();

        if (null != params) {
            String modeString = params.getString(DISPLAY_MODE_KEY);
            // valueOf needs the exact constant name; for example, the string
            // DISPLAY_CONTACT_SALESFORCE selects the salesforce mode.
            displayMode = ContactDisplayMode.valueOf(modeString);

            if (null == displayMode) {
                displayMode = ContactDisplayMode.DISPLAY_CONTACT_EMAIL;
            }
        }

        // With no arguments displayMode stays null. The else-if support check still runs, and
        // configureForMode then sets neither mode's labels and leaves both third buttons hidden.
        if (displayMode == ContactDisplayMode.DISPLAY_CONTACT_EMAIL) {
            SettingsManager settings = new SettingsManager(appContext);

            if (Log.getPersistentLogConfigState(App.getAppContext())) {
                Log.d(TAG, "launchAvailableSupportFragment: Data collection enabled");
                // Uses the same result type and flag as the secondary button, so an automatic
                // request and a click look the same to the listener.
                launchSupportMode(FragmentResults.FragmentResult.CONTACT_LAUNCH_SUPPORT_MODE, true);
            }
        } else if (SupportManager.isSupportActive()) {
            Log.d(TAG, "launchAvailableSupportFragment: Data collection enabled");
            launchSupportMode(FragmentResults.FragmentResult.CONTACT_LAUNCH_SUPPORT_MODE, true);
        }

        applyStyle(getActivity().getApplicationContext(), contactFragLayout);

        // Runs after applyStyle. It only sets texts, visibility and listeners.
        configureForMode(displayMode);

        if (MarketingAnalyticsManager.getInstance().isEnabled()) {
            Bundle analyticsParams = new Bundle();
            analyticsParams.putString(AnalyticsTracker.UserProperty.PROPERTY_FEATURE.getLabel(), "Contact");

            MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_VIEW_FEATURE, analyticsParams);
        }

        return contactFragLayout;
    }

    private void applyStyle(Context context, View  currentView)
    {
        FontManager.applyFonts(context, currentView);
    }

    @Override
    public void onItemSelected(FragmentResultCallback ic) {
        // Stores the receiver of support-mode requests; until it is set, launchSupportMode falls
        // back to starting MainActivity.
        listener = ic;
    }



    private void bindViews(View fragmentView) {
        primaryButton = fragmentView.findViewById(R.id.contact_primary_button);
        secondaryButton = fragmentView.findViewById(R.id.contact_secondary_button);
        emailThirdButton = fragmentView.findViewById(R.id.contact_email_third_button);
        salesforceThirdButton = fragmentView.findViewById(R.id.contact_salesforce_third_button);


        primaryButtonText = (TextView) fragmentView.findViewById(R.id.tvcontact_primary_button_text);
        secondaryButtonText = (TextView) fragmentView.findViewById(R.id.tvcontact_secondary_button_text);
        titleText = (TextView) fragmentView.findViewById(R.id.contact_titleInfo);
    }

    /**
     * Sets the header text, hides both FAQ buttons, then shows the one that matches the mode. The
     * primary and secondary buttons are then wired, with the primary target chosen by the mode
     * captured here.
     */
    private void configureForMode(final ContactDisplayMode mode) {
        ProductStrings strings = ProductStrings.getInstance();

        titleText.setText(strings.getString(R.string.contact_support_header_title));

        boolean hasFAQ = WhiteMarkHelper.getInstance().isVisible(IdsWhiteMark.HAS_FAQ_WEB);

        // The layout may lack either third button, so each use is null-checked.
        if (null != emailThirdButton) {
            // Hidden by default
            emailThirdButton.setVisibility(View.GONE);

            emailThirdButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Open the FAQ support URL
                    CommonUtils.launchUrl(getActivity(), "WebHelp", null, null);
                }
            });
        }

        if (null != salesforceThirdButton) {
            // Hidden by default
            salesforceThirdButton.setVisibility(View.GONE);

            salesforceThirdButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Open the FAQ support URL
                    CommonUtils.launchUrl(getActivity(), "WebHelp", null, null);
                }
            });
        }

        if (mode == ContactDisplayMode.DISPLAY_CONTACT_EMAIL) {
            primaryButtonText.setText(strings.getString(R.string.contact_support_forum_option));
            secondaryButtonText.setText(strings.getString(R.string.contact_generate_issue_report_option));

            // The FAQ button appears only when the white-mark HAS_FAQ_WEB entry is visible and the
            // layout has the button for this mode.
            if (hasFAQ) {
                if (null != emailThirdButton) {
                    emailThirdButton.setVisibility(View.VISIBLE);
                }
            }
        } else if (mode == ContactDisplayMode.DISPLAY_CONTACT_SALESFORCE) {
            primaryButtonText.setText(strings.getString(R.string.contact_support_contact_option));
            secondaryButtonText.setText(strings.getString(R.string.contact_report_issue_option));

            if (hasFAQ) {
                if (null != salesforceThirdButton) {
                    salesforceThirdButton.setVisibility(View.VISIBLE);
                }
            }
        }

        primaryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Any mode other than email, including a null mode, opens the Support target.
                if (mode == ContactDisplayMode.DISPLAY_CONTACT_EMAIL) {
                    Log.d(TAG, "onClick: Opening Forum url");
                    // Open the forum URL
                    CommonUtils.launchUrl(getActivity(), "Forum", null, null);
                } else {
                    Log.d(TAG, "onClick: Opening MyAccount/Support URL");
                    // Open the MyAccount URL
                    CommonUtils.launchUrl(getActivity(), "Support", null, null);
                }
            }
        });

        secondaryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Launch the support mode
                Log.d(TAG, "onClick: Launch support mode");
                launchSupportMode(FragmentResults.FragmentResult.CONTACT_LAUNCH_SUPPORT_MODE, true);
            }
        });
    }

    /**
     * The listener receives the enum ordinal as its request code and supportActive under
     * genericBooleanValue. The fallback needs the fragment to be attached, because it reads
     * getActivity().
     */
    private void launchSupportMode(FragmentResults.FragmentResult type, boolean supportActive) {
        if (null != listener) {
            Bundle parameters = new Bundle();
            parameters.putBoolean(FragmentResults.genericBooleanValue, supportActive);

            listener.onFragmentResult(type.ordinal(), parameters);
        } else {
            Context context = getActivity().getBaseContext();

            Intent mainAppIntent = new Intent(context, MainActivity.class);
            startActivity(mainAppIntent);
        }
    }


    /**
     * The constant names double as the argument strings read from DISPLAY_MODE_KEY.
     */
    public enum ContactDisplayMode {
        DISPLAY_CONTACT_EMAIL,
        DISPLAY_CONTACT_SALESFORCE
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
