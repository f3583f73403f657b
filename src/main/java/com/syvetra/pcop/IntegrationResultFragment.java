/*
 * Shows the final screen of the integration wizard, either as a progress view or as the outcome of
 * an integration, depending on the fragment's arguments. onCreateView reads ARG_SHOW_PROGRESS.
 * When that is false, it parses ARG_RESULT_INTEGRATION into an IntegrationError and builds the
 * result layout; otherwise it builds the progress layout. showResult fills either the success
 * panel or the error panel and wires its buttons to notifyFinish. notifyFinish sends a wizard
 * result code, plus a bundle holding the finish cause, to the listener supplied through
 * onItemSelected.
 */
package com.syvetra.pcop;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syvetra.corporatecommons.ConfigStore;
import com.syvetra.corporatecommons.IntegrationStatus;
import com.syvetra.pandaav.FragmentResults;
import com.syvetra.pandaav.ItemCallback;
import com.syvetra.pandaav.FragmentResultCallback;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.FontManager;
import com.syvetra.utils.ProductStrings;

public class IntegrationResultFragment extends Fragment implements ItemCallback {

    public static final String TAG = "FragmentWizardIntegrationAlias";

    private Context appContext = null;
    private Activity hostActivity = null;

    private View rootView = null;
    /**
     * Set by onItemSelected; while it is null, notifyFinish drops every button click without
     * reporting anything.
     */
    private FragmentResultCallback wizardListener = null;
    /**
     * Both panel references are cached by initProgressView or showResult so setProgressVisible can
     * toggle them. Either one stays null if the layout has no such view.
     */
    private View progressLayout = null;
    private View contentLayout = null;

    /**
     * Carries the name of an IntegrationError constant as a string, which onCreateView turns back
     * into the constant with valueOf.
     */
    public static final String ARG_RESULT_INTEGRATION = "com.syvetra.pandaav.pcop.FragmentWizardIntegrationResult.PARAM_RESULT_INTEGRATION";
    public static final String ARG_SHOW_PROGRESS = "com.syvetra.pandaav.pcop.FragmentWizardIntegrationResult.PARAM_SHOW_PROGRESS";
    /**
     * Finish causes stored under ARG_FINISH_CAUSE: 0 from the Finish button on success, 1 from the
     * Retry button and 2 from the exit link.
     */
    public static final int CAUSE_SUCCESS = 0;
    public static final int CAUSE_RETRY = 1;
    public static final int CAUSE_EXIT = 2;
    public static final String ARG_FINISH_CAUSE = "com.syvetra.pandaav.pcop.FragmentWizardIntegrationResult.FINISH_BUNDLE_CAUSE_FIELD";

    public IntegrationResultFragment() {
        // Required empty public constructor
    }

    // Inflate the layout for this fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.pcop_fragment_wizard_result, container, false);

        appContext = getActivity().getApplicationContext();
        hostActivity = getActivity();

        // Get param
        String integrationResultStr;
        // Starts as the generic error, so a missing argument still produces the error screen
        // rather than success.
        IntegrationStatus.IntegrationError integrationResult =
                IntegrationStatus.IntegrationError.eIntegrationErrors_generic_error;

        // getArguments() is dereferenced directly, so the fragment must be created with an
        // arguments bundle; a missing flag counts as false, which shows the result view.
        Boolean showProgress = getArguments().getBoolean( ARG_SHOW_PROGRESS,false);

        if (!showProgress) {
            integrationResultStr = getArguments().getString(ARG_RESULT_INTEGRATION);
            if (integrationResultStr != null) {
                // The string must match a constant name exactly, case included; for example
                // "eIntegrationErrors_success" leads showResult to its success panel.
                integrationResult = IntegrationStatus.IntegrationError.valueOf(integrationResultStr);
                if (integrationResult == null) {
                    integrationResult = IntegrationStatus.IntegrationError.eIntegrationErrors_generic_error;
                    Log.e(TAG, "onCreateView: Unknown PARAM_RESULT_INTEGRATION received!! Assuming generic error");
                }
            } else {
                Log.e(TAG, "onCreateView: No param PARAM_RESULT_INTEGRATION received!! Assuming generic error");
            }
        }

        // Update view with parameters
        if (showProgress) {
            initProgressView(rootView);
        } else {
          showResult(rootView, integrationResult);

        }

        // Fonts are applied last, over the whole inflated tree, after either branch has set its
        // texts.
        applyViewStyle(appContext, rootView);


        return rootView;
    }

    private void applyViewStyle(Context context, View rootView) {

        FontManager.applyFonts(context,rootView);

    }

    /**
     * Keeps the two panels exclusive: true shows progress and hides content, false does the
     * reverse, and a null reference is skipped.
     */
    private void setProgressVisible(boolean visible) {
        if (progressLayout != null) {
            progressLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (contentLayout != null){
            contentLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Sets the header title, caches both panels and shows the progress panel with its message. No
     * button is wired here, so this view never calls notifyFinish.
     */
    private void initProgressView(View rootView){
        final View headerLayout = rootView.findViewById(R.id.pcopWizardHeaderLayout);
        TextView headerTitle = (TextView) headerLayout.findViewById(R.id.generic_header_text);
        headerTitle.setText(R.string.pcop_wizard_result_header_title);

        contentLayout = rootView.findViewById(R.id.pcopWizardResultLayoutContent);
        progressLayout = rootView.findViewById(R.id.PCOPWizardResultProgressLayout);

        setProgressVisible(true);

        TextView progressMessage =(TextView)rootView.findViewById(R.id.progressMessageText);
        progressMessage.setText(R.string.pcop_wizard_result_progress_message);

    }

    private void showResult(View rootView, IntegrationStatus.IntegrationError status) {

        // The panels are cached before setProgressVisible(false) so the content panel can be shown
        // and the progress panel hidden.
        contentLayout = rootView.findViewById(R.id.pcopWizardResultLayoutContent);
        progressLayout = rootView.findViewById(R.id.PCOPWizardResultProgressLayout);
        setProgressVisible(false);

        View headerLayout = rootView.findViewById(R.id.pcopWizardHeaderLayout);
        TextView headerTitle = (TextView) headerLayout.findViewById(R.id.generic_header_text);

        // get the layouts for success and error
        View successLayout = rootView.findViewById(R.id.pcopWizardResultLayoutContentSuccess);
        View errorLayout = rootView.findViewById(R.id.layoutContentError);

        // get success
        TextView txtResult = (TextView) rootView.findViewById(R.id.pcopWizardResultText);
        TextView partnerName = (TextView) rootView.findViewById(R.id.pcopWizardResultSuccessName);
        TextView linkToExit = (TextView) rootView.findViewById(R.id.pcopWizardLinkExit);
        Button btAction = (Button) rootView.findViewById(R.id.pcopWizardResultFinish);

        // get error
        TextView txtErrorCode = (TextView) rootView.findViewById(R.id.pcopWizardResultErrorCode);
        TextView txtErrorDescription = (TextView) rootView.findViewById(R.id.pcopWizardResultErrorDescription);

        // Success shows the partner name from ConfigStore.getChannel() and a Finish button; Finish
        // reports the next step with CAUSE_SUCCESS.
        if (isSuccess(status)) {
            headerTitle.setText(R.string.pcop_wizard_result_header_title);

            partnerName.setText(ConfigStore.getChannel());

            txtResult.setText(ProductStrings.getInstance().getString(R.string.pcop_wizard_result_description));

            btAction.setText(R.string.pcop_wizard_button_finish);
            btAction.setBackgroundResource(R.drawable.button_whitemark_selector);

            linkToExit.setVisibility(View.GONE);
            // The listener is cleared as well as the link being hidden, so the hidden link cannot
            // report a result.
            linkToExit.setOnClickListener(null);

            successLayout.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);

            btAction.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            notifyFinish(true,CAUSE_SUCCESS);
                        }
                    });
        } else {
            // Every status other than eIntegrationErrors_success ends up here, including statuses
            // that getErrorMessage has no text for. Those show an empty error code.
            successLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);

            headerLayout.setBackgroundResource(R.color.generic_negative_header_veil);
            headerTitle.setText(R.string.pcop_wizard_result_header_title_error);

            String errorMessage = getErrorMessage(status);
            txtErrorCode.setText(errorMessage);
            txtErrorDescription.setText(R.string.pcop_wizard_result_description_error);

            String txtMessage =
                    ProductStrings.getInstance().getString(R.string.pcop_wizard_result_header_error_description);
            txtResult.setText(txtMessage);

            btAction.setText(R.string.pcop_wizard_button_retry);
            btAction.setBackgroundResource(R.drawable.button_critical_selector);

            linkToExit.setVisibility(View.VISIBLE);

            linkToExit.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Exit also reports resultOK true, so the host receives the next-step
                            // code and has to read CAUSE_EXIT from the bundle to tell exit apart
                            // from success.
                            notifyFinish(true, CAUSE_EXIT);
                        }
                    });

            btAction.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Retry is the only action on this screen that reports
                            // PCOP_WIZARD_STEP_ERROR.
                            notifyFinish(false, CAUSE_RETRY);
                        }
                    });
        }

        // Sent for both outcomes, once per showResult call, with the status constant's name as the
        // label.
        Analytics.sendEvent("Integration", "Integration_result", status.toString());
    }

    /**
     * Only eIntegrationErrors_success counts as success; every other constant, the generic error
     * included, selects the error panel.
     */
    private boolean isSuccess(IntegrationStatus.IntegrationError integrationResult) {

        boolean ret = false;

        if (integrationResult == IntegrationStatus.IntegrationError.eIntegrationErrors_success) {
            ret = true;
        }

        return ret;
    }


    @Override
    public void onStart() {
        super.onStart();

        Analytics.sendScreenView("PCOP_Wizard_Result");
    }

    /**
     * resultOK picks the result code from the FragmentResult ordinals, and the cause always
     * travels in the bundle. For example, Retry sends the ordinal of PCOP_WIZARD_STEP_ERROR
     * together with cause 1.
     */
    private void notifyFinish( boolean resultOK, int cause) {

        if (wizardListener != null) {

            int result;
            if (resultOK) {
                result = FragmentResults.FragmentResult.PCOP_WIZARD_NEXT_STEP.ordinal();
            } else {
                result = FragmentResults.FragmentResult.PCOP_WIZARD_STEP_ERROR.ordinal();
            }
            Bundle extras = new Bundle();
            extras.putInt(ARG_FINISH_CAUSE, cause);

            wizardListener.onFragmentResult(result,extras);
        }
    }


    @Override
    public void onItemSelected(FragmentResultCallback callback) {
        wizardListener = callback;
    }

    /**
     * Maps seven error constants to string resources. For any other constant resId stays -1,
     * getString is not called and the empty string is returned.
     */
    private String getErrorMessage(IntegrationStatus.IntegrationError integrationResult){
        String ret = "";
        int resId = -1;

        if (integrationResult == IntegrationStatus.IntegrationError.eIntegrationErrors_step_checkpolicy_failed) {
            resId = R.string.pcop_wizard_result_error_checkpolicy_failed;
        }else if (integrationResult == IntegrationStatus.IntegrationError.eIntegrationErrors_generic_error){
            resId = R.string.pcop_wizard_result_error_generic;
        }else if (integrationResult == IntegrationStatus.IntegrationError.eIntegrationErrors_no_connection){
            resId = R.string.pcop_wizard_result_error_no_connection;
        }else if (integrationResult == IntegrationStatus.IntegrationError.eIntegrationErrors_step_dmp_failed){
            resId = R.string.pcop_wizard_result_error_dmp_failed;
        }else if (integrationResult == IntegrationStatus.IntegrationError.eIntegrationErrors_step_integration_failed){
            resId = R.string.pcop_wizard_result_error_integration_failed;
        }else if (integrationResult == IntegrationStatus.IntegrationError.eIntegrationErrors_step_status_failed){
            resId = R.string.pcop_wizard_result_error_status_failed;
        }else if (integrationResult == IntegrationStatus.IntegrationError.eIntegrationErrors_step_validation_failed){
            resId = R.string.pcop_wizard_result_error_validation_failed;
        }

        if (resId != -1){
            ret = getString(resId);
        }

        return ret;
    }

}
