/*
 * Runs a multi-step support wizard: welcome, diagnostic collection, data entry, sending, result,
 * plus a screen for a report still waiting to upload. The field step holds the current screen.
 * refreshLayout applies it to texts, images, the page indicator, panel visibility and button
 * wiring, and animateToStep slides the content out, calls refreshLayout, then slides it back.
 * onlyEmailMode, read from the arguments in onCreateView, picks one of two backends. The first is
 * persistent file logging plus an email built by SendEmailTask; the second is a SupportManager
 * ticket uploaded by SendReportTask. Outcomes reach the FragmentResultCallback handed over through
 * onItemSelected, as a result ordinal plus a success flag.
 */
package com.syvetra.pandaav;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvetra.license.LicenseUtils;
import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.notifications.PandaNotifications;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;
import com.syvetra.support.SupportEmailManager;
import com.syvetra.support.SupportManager;
import com.syvetra.support.SupportUtils;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.FontManager;
import com.syvetra.utils.ProductStrings;
import com.syvetra.whitemark.WhiteMarkHelper;
import com.syvetra.widgets.pageIndicator.PageIndicator;

/**
 * Implements ItemCallback so the host can supply the listener that notifyFinished reports to;
 * until onItemSelected is called, every result is dropped.
 */
public class SupportModeFragment extends Fragment implements ItemCallback {

    public static final String TAG = "FragmentSupportMode";
    /**
     * Argument key whose value must be the name of a WhiteMarkHelper.SUPPORT_MODE_TYPE constant;
     * built from TAG, it reads "FragmentSupportMode.SupportModeType".
     */
    public static final String SUPPORT_MODE_TYPE_ARG = TAG + ".SupportModeType";

    /**
     * Current wizard screen, written only by refreshLayout; click handlers read it when clicked,
     * not when they are wired.
     */
    private Step step;
    private View rootView = null;
    private Context appContext = null;
    private View contentLayout = null;
    private View buttonsLayout = null;
    private View twoButtonsLayout = null;
    private View singleButtonLayout = null;
    private Button singleButton = null;
    private Button doubleLeftButton = null;
    private Button doubleRightButton = null;
    private View descriptionLayout = null;
    private View formLayout = null;
    private View progressLayout = null;
    private View resultLayout = null;
    private TextView descriptionPart1 = null;
    private TextView descriptionPart2 = null;
    private ImageView illustrationImage = null;
    private View imageLayout = null;
    private ImageView titleImage = null;
    private Button reproduceButton = null;
    private TextView titleText = null;
    private EditText emailField = null;
    private EditText issueIdField = null;
    private EditText descriptionField = null;
    private TextView formDescriptionText = null;
    private TextView resultTitle = null;
    private ImageView resultImage = null;
    /**
     * Stays null until onItemSelected; notifyFinished checks for that.
     */
    private FragmentResultCallback listener;
    /**
     * Set by SendReportTask just before moving to RESULT, so refreshLayout can choose the result
     * text or the email fallback.
     */
    private SupportManager.SendResult sendResult = null;
    /**
     * Defaults to true, so email mode applies when the argument is missing or empty.
     */
    private boolean onlyEmailMode = true;
    /**
     * One shared watcher instance for all three form fields; refreshLayout removes it before
     * ENTER_DATA re-adds it, so each field carries it at most once.
     */
    private TextWatcher descriptionWatcher = null;
    private PageIndicator pageIndicator = null;

    /**
     * nextStep orders WELCOME, COLLECTING, ENTER_DATA, SENDING_PROGRESS, RESULT; REPORT_PENDING is
     * only entered from onCreateView and NONE is nextStep's answer for steps with no successor.
     */
    private enum Step {
        NONE,
        WELCOME,
        COLLECTING,
        ENTER_DATA,
        SENDING_PROGRESS,
        RESULT,
        REPORT_PENDING
    }

    /**
     * Selects which button bar configureButtons shows: one button, two buttons or none.
     */
    private enum Layout {
        NONE,
        SINGLE,
        DOUBLE
    }

    // Fragment Lifecycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The application context outlives the activity and is used when creating SettingsManager
        // instances.
        appContext = getActivity().getApplicationContext();
        rootView = inflater.inflate(R.layout.fragment_support_mode_retail, container, false);
        applyStyle(App.getAppContext(), rootView);
        bindViews(rootView);

        // Read the support mode type from the arguments
        Bundle args = getArguments();
        if (args != null) {
            String supportModeTypeStr = args.getString(SUPPORT_MODE_TYPE_ARG);
            if (supportModeTypeStr != null && supportModeTypeStr.length() > 0) {
                Log.d(TAG, "onCreateView: Support mode configured: " + supportModeTypeStr);
                // valueOf throws IllegalArgumentException for a name that matches no constant; any
                // valid type other than EMAIL switches to the ticket backend.
                onlyEmailMode = (WhiteMarkHelper.SUPPORT_MODE_TYPE.valueOf(supportModeTypeStr) == WhiteMarkHelper.SUPPORT_MODE_TYPE.EMAIL);
            }
        }

        // Check if support mode is already running or if wizard must start
        if (isSupportModeActive()) {
            // isSupportModeActive depends on onlyEmailMode, so the argument must be read first; a
            // session already running resumes straight at COLLECTING.
            step = Step.COLLECTING;
        }
        else {
            // Show the pending report if there is one, otherwise the welcome screen.
            if (!onlyEmailMode && SupportManager.hasPendingUpload()) {
                // A pending upload is only looked for in ticket mode, since email mode never
                // queues a report.
                step = Step.REPORT_PENDING;
            }
            else {
                step = Step.WELCOME;
            }
        }
        // The first screen is applied directly, without the slide animation.
        refreshLayout(step);

        // Analytics
        if (MarketingAnalyticsManager.getInstance().isEnabled())
        {
            Bundle params = new Bundle();
            params.putString(AnalyticsTracker.UserProperty.PROPERTY_FEATURE.getLabel(), "Support");
            MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_VIEW_FEATURE, params);
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sent on every start, so returning to the fragment counts as another screen view.
        Analytics.sendScreenView("Support_mode");
    }

    // Apply font and style
    private void applyStyle(Context context, View rootView) {
        FontManager.applyFonts(context, rootView);
    }

    // Fetch the layouts and elements
    private void bindViews(View rootView) {
        contentLayout = rootView.findViewById(R.id.SupportMode_layoutContentGeneral);
        buttonsLayout = rootView.findViewById(R.id.SupportMode_layoutButtons);
        descriptionPart1 = (TextView)rootView.findViewById(R.id.tvSupportMode_description_part_1);
        descriptionPart2 = (TextView)rootView.findViewById(R.id.tvSupportMode_description_part_2);
        titleText = (TextView)rootView.findViewById(R.id.supportModeTitle_Text);
        illustrationImage = (ImageView)rootView.findViewById(R.id.tvSupportMode_image);
        imageLayout = rootView.findViewById(R.id.SupportMode_image_layout);
        titleImage = (ImageView)rootView.findViewById(R.id.supportModeTitle_Image);
        twoButtonsLayout = rootView.findViewById(R.id.SupportMode_layoutTwoButtons);
        singleButtonLayout = rootView.findViewById(R.id.SupportMode_layoutSingleButton);
        singleButton = (Button)rootView.findViewById(R.id.SupportMode_buttonSingle);
        doubleLeftButton = (Button)rootView.findViewById(R.id.SupportMode_buttonDoubleLeft);
        doubleRightButton = (Button)rootView.findViewById(R.id.SupportMode_buttonDoubleRight);
        reproduceButton = (Button)rootView.findViewById(R.id.SupportMode_ReproduceButton);
        descriptionLayout = rootView.findViewById(R.id.SupportMode_layoutDescription);
        formLayout = rootView.findViewById(R.id.SupportMode_layoutForm);
        progressLayout = rootView.findViewById(R.id.SupportMode_layoutProgress);
        resultLayout = rootView.findViewById(R.id.SupportMode_layoutResult);
        emailField = (EditText)rootView.findViewById(R.id.SupportMode_FormEmail);
        issueIdField = (EditText)rootView.findViewById(R.id.SupportMode_FormIssueId);
        descriptionField = (EditText)rootView.findViewById(R.id.SupportMode_FormDescription);
        formDescriptionText = (TextView)rootView.findViewById(R.id.SupportMode_Form_LayoutDescription_TV);
        resultTitle = (TextView)rootView.findViewById(R.id.tvSupportMode_resultTitle);
        resultImage = (ImageView)rootView.findViewById(R.id.SupportMode_resultImage);
        // Recomputes whether Send may be pressed after every edit in any watched field.
        descriptionWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                doubleRightButton.setEnabled(isFormComplete());
            }
        };
        pageIndicator = (PageIndicator)rootView.findViewById(R.id.supportMode_pageIndicatorWidget);
        pageIndicator.setCurrentPage(0);
    }

    /**
     * For example, email "a@b" with an empty issue id and description "x" gives true; an empty
     * email gives false whatever else is filled.
     */
    private boolean isFormComplete() {
        // Checks the form is complete
        return (emailField.length() > 0) && ((issueIdField.length() > 0) || (descriptionField.length() > 0));
    }

    // Adjust button layout (number of buttons....) and linkings
    private void configureButtons(Step step, Layout layout) {
        // Wiring is rebuilt on every call; the single layout clears the double buttons' listeners
        // so a hidden bar keeps no handler from an earlier step.
        if (layout == Layout.SINGLE) {
            twoButtonsLayout.setVisibility(View.GONE);
            singleButtonLayout.setVisibility(View.VISIBLE);

            // Clear previous linking
            doubleLeftButton.setOnClickListener(null);
            doubleRightButton.setOnClickListener(null);
            // WELCOME turns capture on and advances to COLLECTING; RESULT and REPORT_PENDING end
            // the wizard with success; the remaining single-button step, COLLECTING, advances to
            // ENTER_DATA.
            singleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (SupportModeFragment.this.step == Step.WELCOME) {
                        // Passing false only switches capture on; true would also tell the host
                        // SUPPORT_MODE_REPRODUCE and hand control away before the animation.
                        startReproductionMode(false);
                        animateToStep(nextStep(SupportModeFragment.this.step));
                    } else if (SupportModeFragment.this.step == Step.RESULT) {
                        notifyFinished(FragmentResults.FragmentResult.SUPPORT_MODE_FINISH, true);
                    } else if (SupportModeFragment.this.step == Step.REPORT_PENDING) {
                        notifyFinished(FragmentResults.FragmentResult.SUPPORT_MODE_FINISH, true);
                    } else {
                        animateToStep(nextStep(SupportModeFragment.this.step));
                    }
                }
            });
            // The reproduce button is hidden by default and only shown on COLLECTING below.
            reproduceButton.setVisibility(View.GONE);
            reproduceButton.setOnClickListener(null);

            if (step == Step.WELCOME) {
                singleButton.setText(R.string.generic_action_navigation_activate);
            } else if (step == Step.COLLECTING) {
                singleButton.setText(R.string.generic_action_navigation_finish);

                // Hides the "Finish" button while the capturing flag is set, and clears the flag
                SettingsManager settingsManager = new SettingsManager(App.getAppContext());
                // startReproductionMode sets this flag right before the wizard reaches COLLECTING,
                // so that first COLLECTING screen lacks Finish; once the flag is cleared, a later
                // COLLECTING screen, such as reopening with the mode active, shows it.
                if ( settingsManager.getConfigBoolean(PreferenceKeys.supportIsCapturingDiagnose,false) ) {
                    settingsManager.setConfigBool(PreferenceKeys.supportIsCapturingDiagnose,false);
                    singleButton.setVisibility(View.GONE);
                }
                else {
                    singleButton.setVisibility(View.VISIBLE);
                }

                reproduceButton.setVisibility(View.VISIBLE);
                reproduceButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hands control to the host to reproduce the problem; the session stays
                        // active and the fragment's step is unchanged.
                        notifyFinished(FragmentResults.FragmentResult.SUPPORT_MODE_REPRODUCE, true);
                    }
                });
            } else {
                // Quit label for RESULT, REPORT_PENDING and any other single-button step.
                singleButton.setText(R.string.generic_action_navigation_quit);
            }
        } else if (layout == Layout.DOUBLE) {
            twoButtonsLayout.setVisibility(View.VISIBLE);
            singleButtonLayout.setVisibility(View.GONE);

            // Clear previous linking
            singleButton.setOnClickListener(null);

            // Acts only on ENTER_DATA. Email mode turns logging off, then builds the email in the
            // background. Ticket mode slides to SENDING_PROGRESS and starts the upload, whose
            // result later moves the wizard to RESULT.
            doubleRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (SupportModeFragment.this.step == Step.ENTER_DATA) {
                        if (onlyEmailMode) {
                            setSupportModeActive(false);
                            sendEmailInBackground(false);
                        }
                        else {
                            animateToStep(nextStep(SupportModeFragment.this.step));
                            // Form text is read here on the UI thread and passed into the task,
                            // which never touches the views.
                            sendReport(buildIssueText(),emailField.getText().toString());
                        }
                    }
                }
            });
            doubleLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Whatever its label, the left button ends the session and reports finish with
                    // success false.
                    stopReproductionMode();
                }
            });

            // Reads the field, not the parameter; both hold the same value because refreshLayout
            // sets the field before calling here.
            if (this.step == Step.COLLECTING) {
                doubleLeftButton.setText(R.string.retail_support_mode_reproduce);
                doubleRightButton.setText(R.string.generic_action_navigation_finish);
            } else {
                doubleLeftButton.setText(R.string.generic_action_navigation_cancel);
                doubleRightButton.setText(R.string.generic_action_navigation_send);
            }
        } else if (layout == Layout.NONE) {
            // Used during SENDING_PROGRESS so nothing can be pressed while the upload runs;
            // existing listeners stay attached but hidden.
            twoButtonsLayout.setVisibility(View.GONE);
            singleButtonLayout.setVisibility(View.GONE);
        }
    }

    /**
     * For example, issue id "123" and description "crash" give "123: crash"; an empty issue id
     * gives just "crash".
     */
    private String buildIssueText() {
        // Build the issue text to be sent. It joins the text in the description and the issue ID (if any)
        String description = descriptionField.getText().toString();
        String issueId = issueIdField.getText().toString();
        if (issueId.length() > 0) {
            return (issueId + ": " + description);
        }
        else {
            return description;
        }
    }

    // Find the next step of the wizard
    private Step nextStep(Step currentStep) {
        // RESULT, REPORT_PENDING and NONE have no successor and map to NONE.
        Step next = Step.NONE;
        if (currentStep == Step.WELCOME) {
            next = Step.COLLECTING;
        } else if (currentStep == Step.COLLECTING) {
            next = Step.ENTER_DATA;
        } else if (currentStep == Step.ENTER_DATA) {
            next = Step.SENDING_PROGRESS;
        } else if (currentStep == Step.SENDING_PROGRESS) {
            next = Step.RESULT;
        }
        return next;
    }

    // Adjust the description
    private void updateDescription(Step step) {
        // The welcome string is the fallback for any step not listed below, such as
        // SENDING_PROGRESS or RESULT.
        int resIdDescriptionPart1 = R.string.retail_support_mode_description_welcome;
        int resIdDescriptionPart2 = R.string.retail_support_mode_description_welcome;
        if (step == Step.WELCOME) {
            resIdDescriptionPart1 = R.string.retail_support_mode_description_welcome;
            resIdDescriptionPart2 = R.string.retail_support_mode_description_welcome;
        } else if (step == Step.COLLECTING) {
            resIdDescriptionPart1 = R.string.retail_support_mode_description_collecting_part_1;
            resIdDescriptionPart2 = R.string.retail_support_mode_description_collecting_part_2;
        } else if (step == Step.ENTER_DATA) {
            resIdDescriptionPart1 = R.string.retail_support_mode_description_welcome;
            if (onlyEmailMode) {
                resIdDescriptionPart2 = R.string.retail_support_mode_description_only_email_enter_data;
            }
            else {
                resIdDescriptionPart2 = R.string.retail_support_mode_description_enter_data;
            }
        } else if (step == Step.REPORT_PENDING) {
            resIdDescriptionPart1 = R.string.retail_support_mode_description_welcome;
            resIdDescriptionPart2 = R.string.retail_support_mode_description_report_pending;
        }

        ProductStrings productStrings = ProductStrings.getInstance();
        String descriptionPart2Text = productStrings.getString(resIdDescriptionPart2);
        // On ENTER_DATA only the form's own description is set, since the description panel is
        // hidden then and keeps its previous text.
        if (step==Step.ENTER_DATA) {
            formDescriptionText.setText(descriptionPart2Text);
        } else if (step==Step.COLLECTING) {
            String descriptionPart1Text = productStrings.getString(resIdDescriptionPart1);
            descriptionPart1.setVisibility(View.VISIBLE);
            descriptionPart1.setText(descriptionPart1Text);
            descriptionPart2.setText(descriptionPart2Text);
        } else {
            // Part 1 is only shown on COLLECTING; elsewhere part 2 alone carries the text.
            descriptionPart1.setVisibility(View.GONE);
            descriptionPart2.setText(descriptionPart2Text);
        }
    }

    // Adjust the image
    private void updateImage(Step step) {
        // The pending-upload image replaces the contact image; COLLECTING hides the image area to
        // leave room for both description parts.
        if (step == Step.REPORT_PENDING) {
            imageLayout.setVisibility(View.VISIBLE);
            illustrationImage.setImageResource(R.drawable.upload_pending);
        } else if (step == Step.COLLECTING) {
            imageLayout.setVisibility(View.GONE);
        } else {
            imageLayout.setVisibility(View.VISIBLE);
            illustrationImage.setImageResource(R.drawable.wizard_contact);
        }
    }

    // Adjust the page indicator
    private void updatePageIndicator(Step step) {
        // Three pages, 0 to 2, cover WELCOME, COLLECTING and ENTER_DATA; other steps use
        // INVISIBLE, which keeps the indicator's space so the layout does not shift.
        pageIndicator.setVisibility(View.VISIBLE);
        if (step == Step.WELCOME) {
            pageIndicator.setCurrentPage(0);
        }
        else if (step == Step.COLLECTING) {
            pageIndicator.setCurrentPage(1);
        }
        else if (step == Step.ENTER_DATA) {
            pageIndicator.setCurrentPage(2);
        }
        else {
            pageIndicator.setVisibility(View.INVISIBLE);
        }
    }

    // Apply a step
    private void refreshLayout(Step step) {
        // The field must be updated first, because configureButtons and the click handlers read it
        // rather than the parameter.
        this.step = step;
        updateDescription(this.step);
        updateImage(this.step);
        Log.d(TAG, "refreshLayout: Current step: " + step.toString());
        updatePageIndicator(step);

        // Configures title and texts
        if (onlyEmailMode) {
            titleImage.setImageResource(R.drawable.contact_generate_info);
            titleText.setText(R.string.contact_generate_issue_report_option);
        }
        else {
            // In ticket mode the title switches to the report-issue wording and icon.
            titleImage.setImageResource(R.drawable.contact_report_issue);
            titleText.setText(R.string.contact_report_issue_option);

            // Removes old form watchers
            issueIdField.removeTextChangedListener(descriptionWatcher);
            descriptionField.removeTextChangedListener(descriptionWatcher);
            emailField.removeTextChangedListener(descriptionWatcher);
        }

        // Configure buttons
        if (this.step == Step.ENTER_DATA) {
            configureButtons(this.step, Layout.DOUBLE);
        } else if (this.step == Step.SENDING_PROGRESS) {
            configureButtons(this.step, Layout.NONE);
        } else {
            configureButtons(this.step, Layout.SINGLE);
        }

        // Configure layouts
        if (this.step == Step.ENTER_DATA) {
            descriptionLayout.setVisibility(View.GONE);
            formLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
            resultLayout.setVisibility(View.GONE);
            if (onlyEmailMode) {
                emailField.setVisibility(View.GONE);
                issueIdField.setVisibility(View.GONE);
                descriptionField.setVisibility(View.VISIBLE);
            }
            else {
                emailField.setVisibility(View.VISIBLE);
                issueIdField.setVisibility(View.VISIBLE);
                descriptionField.setVisibility(View.VISIBLE);

                // Configure form (default email, form in the initial state, form watchers...)
                if (!onlyEmailMode) {
                    issueIdField.addTextChangedListener(descriptionWatcher);
                    // Sets the initial Send state at once; the setText on the email field below
                    // then fires the watchers and recomputes it with the prefilled address.
                    doubleRightButton.setEnabled(isFormComplete());
                    descriptionField.addTextChangedListener(descriptionWatcher);
                    emailField.addTextChangedListener(descriptionWatcher);
                }

                // The license email is preferred; only when it is empty is the device account
                // email used.
                String email = LicenseUtils.getInstance().getEmail(App.getAppContext());
                if (email.length() == 0) {
                    email = CommonUtils.getAccountEmail(App.getAppContext());
                }
                emailField.setText(email);
            }
        } else if (this.step == Step.SENDING_PROGRESS) {
            descriptionLayout.setVisibility(View.GONE);
            formLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            resultLayout.setVisibility(View.GONE);
        } else if (this.step == Step.RESULT) {
            descriptionLayout.setVisibility(View.GONE);
            formLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
            resultLayout.setVisibility(View.VISIBLE);
            // OK shows success; DELAYED shows the error text and image.
            if (sendResult == SupportManager.SendResult.OK) {
                resultTitle.setText(R.string.retail_support_mode_result_ok);
                resultImage.setImageResource(R.drawable.result_ok);
            } else if (sendResult == SupportManager.SendResult.DELAYED) {
                resultTitle.setText(R.string.retail_support_mode_result_error);
                resultImage.setImageResource(R.drawable.error_generic);
            } else if (sendResult == SupportManager.SendResult.ERROR) {
                // On ERROR the result panel gets no new text; the email task runs with the issue
                // id instead and reports finish to the host itself.
                Log.d(TAG, "refreshLayout: The information couldn't be sent. Open email.");

                // Falls back to sending the information by email
                sendEmailInBackground(true);
            }
        } else {
            // WELCOME, COLLECTING, REPORT_PENDING and NONE share the description panel.
            descriptionLayout.setVisibility(View.VISIBLE);
            formLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
            resultLayout.setVisibility(View.GONE);
        }
    }

    // Sends a report to the support staff
    private void sendReport(String description, String email) {
        // Runs the upload off the UI thread; SendReportTask's onPostExecute brings the result back
        // to the UI thread.
        new SendReportTask(description,email).execute();
    }

    // From ItemCallback interface
    @Override
    public void onItemSelected(FragmentResultCallback listener) {
        // Stores the callback that notifyFinished uses; it replaces any earlier one.
        this.listener = listener;
    }

    /**
     * Ends the session and reports finish with success false, which the host can tell apart from a
     * completed report.
     */
    private void stopReproductionMode() {
        Log.d(TAG, "stopReproductionMode: Cancel support mode");
        setSupportModeActive(false);
        notifyFinished(FragmentResults.FragmentResult.SUPPORT_MODE_FINISH, false);
    }

    private void startReproductionMode(boolean reproduce) {
        Log.d(TAG, "startReproductionMode: Start reproduction");
        // Must run before the flag below is set so the backend is active when the COLLECTING
        // screen appears.
        setSupportModeActive(true);

        // Sets the flag to indicate that the capture is on
        SettingsManager settingsManager = new SettingsManager(App.getAppContext());
        // Read and cleared by configureButtons on the next COLLECTING screen.
        settingsManager.setConfigBool(PreferenceKeys.supportIsCapturingDiagnose, true);

        if (reproduce) {
            notifyFinished(FragmentResults.FragmentResult.SUPPORT_MODE_REPRODUCE, true);
        }
    }

    // Notifies the listener that the process has finished and sends the result
    private void notifyFinished(FragmentResults.FragmentResult result, boolean success) {
        // With no listener the result is silently dropped.
        if(listener != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean(FragmentResults.genericBooleanValue, success);
            // The enum ordinal travels as an int, so the host must map it back through the same
            // FragmentResults.FragmentResult order.
            listener.onFragmentResult(result.ordinal(), bundle);
        }
    }

    /**
     * Email mode treats persistent file logging as the active flag; ticket mode asks
     * SupportManager whether a ticket is open.
     */
    private boolean isSupportModeActive() {
        boolean isActive = false;
        if (onlyEmailMode) {
            SettingsManager settingManager = new SettingsManager(appContext);
            isActive = Log.getPersistentLogConfigState(App.getAppContext());
        }
        else {
            isActive = SupportManager.isSupportActive();
        }
        return isActive;
    }

    private void setSupportModeActive(boolean active) {
        // Logging is only toggled when it differs from the current state, but the notification and
        // analytics below run on every call.
        if (onlyEmailMode) {
            SettingsManager settingManager = new SettingsManager(appContext);
            boolean currentPersistenLogModeState = Log.getPersistentLogConfigState(App.getAppContext());
            if (active == currentPersistenLogModeState) {
                Log.w(TAG,"setSupportModeActive: Current log to file state: " +
                        currentPersistenLogModeState +
                        " and new state: " +
                        active + " are the same. Do nothing!");
            }
            else {
                SupportUtils.setPersistentLog(active);
            }

            // Shows or hides the notification
            if (active) {
                // The notification uses one fixed id, so showing it again or cancelling it always
                // targets the same entry.
                PandaNotifications.showSupportModeNotification(App.getAppContext(), PandaNotifications.NotificationId.supportNotification_retailID.getId());
            }
            else {
                PandaNotifications.cancelNotification(App.getAppContext(),PandaNotifications.NotificationId.supportNotification_retailID.getId());
            }
            if (active) {
                // Analytics
                if (MarketingAnalyticsManager.getInstance().isEnabled())
                {
                    // Records the moment support was switched on, formatted from the current time
                    // in seconds.
                    MarketingAnalyticsManager.getInstance().setUserProperty(AnalyticsTracker.UserProperty.PROPERTY_FREE_SUPPORT_USED_DATE.getLabel(), CommonUtils.formatDateTime(CommonUtils.getCurrentTimeSeconds()));
                }
            }
        }
        else {
            // Ticket mode only acts on a real change: on activation it opens a ticket tagged with
            // the client id and the Android id, and on deactivation it resets the ticket.
            boolean currentTicketValue = SupportManager.isSupportActive();
            if (active == currentTicketValue) {
                Log.w(TAG,"setSupportModeActive: Current state: " +
                        currentTicketValue +
                        " and new state: " +
                        active + " are the same. Do nothing!");
            }
            else {
                SupportManager supportManager = new SupportManager();
                if (active) {
                    String clientId = LicenseUtils.getInstance().getClientId(App.getAppContext());
                    String hostName = CommonUtils.getAndroidId(App.getAppContext());
                    Log.d(TAG,"setSupportModeActive: Starting support mode. ClientId:"+ clientId + ". Hostname:" + hostName);
                    supportManager.startNewTicket(clientId, hostName);
                } else {
                    Log.d(TAG, "setSupportModeActive: Reset support ticket");
                    supportManager.resetTicket();
                }
            }
        }
    }

    // Sends the email with the generated info in background
    private void sendEmailInBackground(boolean withIssueId) {
        // The Integer argument is not read by doInBackground.
        new SendEmailTask(withIssueId).execute(0);
    }

    // Prepare the email and sends it
    private void sendEmailWithGeneratedInfo(boolean withIssueId) {

        Log.d(TAG, "sendEmailWithGeneratedInfo: Creating email with generated info");
        SupportEmailManager supportEmailManager = new SupportEmailManager();
        Analytics.sendEvent("Contact", "Send_Problem", "");
        // Recipient
        if (withIssueId) {
            String email = SupportUtils.getCurrentCountryName();
            supportEmailManager.setEmail(email);
            Log.d(TAG,"sendEmailWithGeneratedInfo. Recipient: " + email);
        }

        // Subject
        String issueSuffix = "";
        if (withIssueId) {
            // For example, issue id "42" becomes " - 42 -", making the subject "Problem - <long
            // name> - - 42 - ClientID: <id>"; an empty id adds nothing.
            issueSuffix = issueIdField.getText().toString();
            if (issueSuffix.length() > 0) {
                issueSuffix = " - " + issueSuffix + " -";
            }
        }

        if (withIssueId) {
            // The client id is appended after placeholder replacement, so it is never itself
            // scanned for placeholders.
            supportEmailManager.setSubject(ProductStrings.getInstance().replacePlaceholders("Problem - {PRODUCT_LONG_NAME} -" + issueSuffix + " ClientID: ") + LicenseUtils.getInstance().getClientId(App.getAppContext()));
        }
        else {
            supportEmailManager.setSubject(ProductStrings.getInstance().replacePlaceholders("Problem - {PRODUCT_LONG_NAME} - ClientID: ") + LicenseUtils.getInstance().getClientId(App.getAppContext()));
        }

        // Message body
        supportEmailManager.setBody(descriptionField.getText().toString());
        boolean emailResult = supportEmailManager.sendEmail(getActivity());
        notifyFinished(FragmentResults.FragmentResult.SUPPORT_MODE_FINISH, emailResult);
    }

    /**
     * Slides content and buttons left by twice their width over 200 ms, applies the new step, then
     * slides them in from the right; with a width of 720 they go from 0 to -1440, then from 1440
     * to 0.
     */
    private void animateToStep(Step step) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(ObjectAnimator.ofFloat(contentLayout, "translationX", 0, -contentLayout.getWidth()*2),
                ObjectAnimator.ofFloat(buttonsLayout, "translationX", 0, -buttonsLayout.getWidth()*2));
        animatorSet.setDuration(200);
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The layout changes only once the content is off screen, so the old screen never
                // visibly switches to the new one.
                refreshLayout(step);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(ObjectAnimator.ofFloat(contentLayout, "translationX", contentLayout.getWidth()*2, 0),
                        ObjectAnimator.ofFloat(buttonsLayout, "translationX", buttonsLayout.getWidth()*2, 0));
                animatorSet.setDuration(200);
                animatorSet.setInterpolator(new LinearInterpolator());
                animatorSet.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
    }

    /**
     * Reads the form views on the UI thread in onPreExecute, builds and sends the email in
     * doInBackground, and reports the outcome on the UI thread.
     */
    private class SendEmailTask extends AsyncTask<Integer, String, Boolean> {

        boolean withIssueId;
        String issueSuffix;
        String description;

        public SendEmailTask(boolean withIssueId) {
            this.withIssueId = withIssueId;
            this.issueSuffix = null;
            this.description = null;
        }

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "SendEmailWithGeneratedInfoAsyncTask PreExecute");
            try {
                // Uses the same suffix rule as sendEmailWithGeneratedInfo; without an issue id the
                // suffix stays null and the subject branch that ignores it is taken.
                if (withIssueId) {
                    issueSuffix = issueIdField.getText().toString();
                    if (issueSuffix.length() > 0) {
                        issueSuffix = " - " + issueSuffix + " -";
                    }
                } else {
                    issueSuffix = null;
                }
                description = descriptionField.getText().toString();
            }
            catch (Exception e) {
                // Any failure while reading the views is logged and the task still runs with
                // whatever values were captured.
                Log.exception(e);
            }
        }

        @Override
        protected Boolean doInBackground(Integer... integers) {

            // Starts false, so an exception while building or sending reports failure to the host.
            Boolean emailResult = false;
            try {

                Log.d(TAG, "sendEmailWithGeneratedInfo: Creating email with generated info");
                SupportEmailManager supportEmailManager = new SupportEmailManager();
                Analytics.sendEvent("Contact", "Send_Problem", "");
                // Recipient
                if (withIssueId) {
                    String email = SupportUtils.getCurrentCountryName();
                    supportEmailManager.setEmail(email);
                    Log.d(TAG, "sendEmailWithGeneratedInfo. Recipient: " + email);
                }

                // Subject
                if (withIssueId) {
                    supportEmailManager.setSubject(ProductStrings.getInstance().replacePlaceholders("Problem - {PRODUCT_LONG_NAME} -" + issueSuffix + " ClientID: ") + LicenseUtils.getInstance().getClientId(App.getAppContext()));
                } else {
                    supportEmailManager.setSubject(ProductStrings.getInstance().replacePlaceholders("Problem - {PRODUCT_LONG_NAME} - ClientID: ") + LicenseUtils.getInstance().getClientId(App.getAppContext()));
                }

                // Message body
                supportEmailManager.setBody(description);
                // The application context is used because this runs off the UI thread, apart from
                // the activity.
                emailResult = supportEmailManager.sendEmail(App.getAppContext());
            }
            catch (Exception e) {
                Log.exception(e);
            }

            return emailResult;
        }

        @Override
        protected void onPostExecute(Boolean emailResult) {
            try {
                // Finishing is reported whatever the outcome; the flag tells the host whether
                // sending succeeded.
                notifyFinished(FragmentResults.FragmentResult.SUPPORT_MODE_FINISH, emailResult);
            }
            catch (Exception e) {
                Log.exception(e);
            }
        }
    }

    /**
     * The form values are captured in the constructor on the UI thread; doInBackground passes them
     * to SupportManager's static setters, then sends the ticket.
     */
    private class SendReportTask extends AsyncTask<String, String, SupportManager.SendResult> {
        private String email;
        private String description;

        public SendReportTask(String description, String email) {
            this.email = email;
            this.description = description;
        }

        @Override
        protected SupportManager.SendResult doInBackground(String... params) {
            Log.d(TAG, "SupportSendReportAsyncTask: Sending issue report to Example Vendor.");
            Log.d(TAG, "SupportSendReportAsyncTask: Email: " + email);
            Log.d(TAG, "SupportSendReportAsyncTask: Description: " + description);

            SupportManager supportManager = new SupportManager();
            SupportManager.setEmail(email);
            SupportManager.setDescription(description);

            SupportManager.SendResult result = supportManager.sendTicket();

            String action;
            // Only ERROR counts as a failed send in analytics; DELAYED is logged as sent, even
            // though the result screen shows the error text for it.
            if (result == SupportManager.SendResult.ERROR) {
                action = "Report_sent_error";
            }
            else {
                action = "Report_sent_ok";
            }
            Analytics.sendEvent("PCOP_SupportMode", action, "");

            return result;
        }

        @Override
        protected void onPostExecute(SupportManager.SendResult result) {
            onReportSent(result);
        }

        protected void onReportSent(SupportManager.SendResult result) {
            Log.d(TAG, "SupportSendReportAsyncTask: Send result:"+result);
            // Stored before the animation starts, so the refreshLayout run at the animation's end
            // sees this result.
            sendResult = result;
            animateToStep(Step.RESULT);
        }
    }
}
