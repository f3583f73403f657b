/*
 * Imports an integration file, whose URI arrives in the fragment arguments, as one wizard step.
 * onCreateView parses the URI and draws the screen in its progress state. It then hands the
 * location to the LinkHandler from ServiceFactory.getSecurityService, passing itself as the
 * IntegrationFileCallback. The outcome arrives later in onFileResult: success moves the wizard on,
 * and failure redraws the screen in its error form with a retry button that imports the same URI
 * again. A failed handoff takes the same error path at once.
 */
package com.syvetra.pcop;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syvetra.corporatecommons.LinkHandler;
import com.syvetra.corporatecommons.ServiceFactory;
import com.syvetra.pandaav.FragmentResults.FragmentResult;
import com.syvetra.pandaav.ItemCallback;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaav.FragmentResultCallback;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;
import com.syvetra.utils.FontManager;

/***
 * Integration file import fragment
 */
public class FileWizardFragment extends Fragment implements ItemCallback, IntegrationFileCallback {

    public static final String TAG = "FragmentWizardIntegrationFile";

    // imported intent source type values
    public static final int     SOURCE_TYPE_FILE = 1;
    public static final int     SOURCE_TYPE_URI = 2;

    /**
     * Read in onCreateView and parsed with Uri.parse, so the arguments must carry it as a non-null
     * string.
     */
    public static final String FILE_URI_EXTRA = "com.syvetra.pandaav.pcop.FragmentWizardIntegrationFile.FILE_URI"; // the file URI as a string
    public static final String SOURCE_TYPE_EXTRA = "com.syvetra.pandaav.pcop.FragmentWizardIntegrationFile.SOURCE_TYPE"; // source type

    private Context                           context = null;
    private Activity                          activity = null;
    private View                              rootView = null;
    /**
     * Obtained in onCreateView; importData passes each file location to it together with this
     * fragment as the callback.
     */
    private LinkHandler                      integrationManager = null;
    private FragmentResultCallback                   listener = null;

    private View                              headerLayout = null;
    private View                              progressLayout = null;
    private View                              contentLayout = null;
    private TextView                          infoText = null;
    private Button                            continueButton = null;

    /**
     * Kept so the retry button can import the same URI again without re-reading the arguments.
     */
    private Uri                               fileUri = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.pcop_fragment_wizard_file, container, false );
        rootView = fragmentView;

        context = getActivity().getApplicationContext();
        activity = getActivity();

        integrationManager = ServiceFactory.getSecurityService();

        showProgress(true);

        // set initial state
        fileUri = Uri.parse(getArguments().getString(FILE_URI_EXTRA));

        // Drawn in the progress state first, then importFile starts the work. The content only
        // appears once onFileResult or a failed handoff redraws the screen.
        bindViews(fragmentView, false);

        applyStyle(context, fragmentView);

        importFile(fileUri);

        return fragmentView;
    }

    private void applyStyle(Context context, View view) {
        FontManager.applyFonts(context, view);
    }

    /**
     * bShowError is final because the click listener below captures it. Each call installs a new
     * listener, so the button's behaviour always matches the state drawn last.
     */
    private void bindViews(View v, final boolean bShowError) {
        headerLayout = v.findViewById(R.id.pcopWizardHeaderLayout);

        if (headerLayout != null){

            TextView headerTitle = (TextView)headerLayout.findViewById(R.id.generic_header_text);
            headerTitle.setText(R.string.pcop_wizard_file_header_title);
        }

        progressLayout = v.findViewById(R.id.layoutWizardProgressFile);
        contentLayout = v.findViewById(R.id.layoutWizardFileContentFile);

        infoText = (TextView)v.findViewById(R.id.integrationInfoText);

        continueButton = (Button)v.findViewById(R.id.pcopWizardFileContinue);
        // Error state: progress hidden, error text, negative header and a retry button. Normal
        // state: progress kept visible, transparent header and a continue button.
        if (bShowError == true) {
            showProgress(false);
            infoText.setText(R.string.pcop_wizard_error_importing_integration);
            headerLayout.setBackgroundResource(R.color.generic_negative_header_veil);
            continueButton.setText(R.string.pcop_wizard_button_retry);
            continueButton.setBackgroundResource(R.drawable.button_critical_selector);
        } else {
            showProgress(true);
            headerLayout.setBackgroundResource(R.color.transparent);
            continueButton.setText(R.string.pcop_wizard_button_continue);
            continueButton.setBackgroundResource(R.drawable.button_whitemark_selector);
        }

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Redraws the progress state before importing again so the screen shows pending
                // work until the new onFileResult arrives.
                if (bShowError == true) {
                    // retry
                    bindViews(rootView, false);
                    importFile(fileUri);

                } else {
                    notifyWizardStep(true);
                }
            }
        });


    }

    // show/hide progress bar
    private void showProgress(boolean showProgressBar) {
        if (progressLayout != null) {
            progressLayout.setVisibility(showProgressBar ? View.VISIBLE : View.GONE);
        }

        if (contentLayout != null) {
            contentLayout.setVisibility(showProgressBar ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * A handoff failure inside importData is logged there and turned into the error layout here;
     * exceptions thrown while drawing that layout are only logged.
     */
    private void importFile(Uri fileUri) {

        if (fileUri != null) {
            try {
                if (!importData(fileUri)) {
                    // display error layout
                    bindViews(rootView, true);
                }
            }
            catch(Exception ex) {
                Log.exception(ex);
            }
        } else {
            Log.i(TAG, "No data in intent");
        }
    }

    /**
     * import data capture from the intent
     * @param fileUri
     * @return
     */
    private boolean importData(Uri fileUri) {
        boolean                     imported = false;
        String                      fileLocation = fileUri.toString();

        Log.d(TAG, "importData: reading content url: " + fileLocation);

        // this fragment receives the result through IntegrationFileCallback
        try {
            // Counts as imported as soon as handleLink returns without throwing. That only means
            // the request was accepted; the real outcome arrives through onFileResult.
            integrationManager.handleLink(fileLocation, this);
            imported = true;
        }
        catch(Exception ex) {
            Log.exception(ex);
        }

        return imported;
    }

    @Override
    public void onStart() {
        super.onStart();
        // send analytics signal for this screen view
        Analytics.sendScreenView("PCOP_Wizard_ImportFile");

    }

    // Callback from the async integration file processing
    @Override
    public void onFileResult(final boolean result,
                             IntegrationFileCallback.IntegrationFileStatus error) {
        Log.d(TAG, "onIntegrationFileProcessed: Import file task finished with result: " + (result ? "ok" : ("error " + error)));
        // Hidden on both paths; on failure, bindViews(rootView, true) hides it again while drawing
        // the error state.
        showProgress(false);

        if (result == true) {
            // all OK, notify the wizard to move to the next step
            notifyWizardStep(true);

        } else {
            // display error layout
            bindViews(rootView, true);
            // The status is sent in its string form, or as an empty label when the callback passed
            // no status.
            Analytics.sendEvent("Integration",
                                "Error_processing_file",
                                        (error != null) ? error.toString() : "");

        }
    }

    // build integration info
    private String buildIntegrationInfo() {
        // Concatenates five stored settings, each on its own labelled line, with an empty string
        // for any that is unset. For example, with only a group "Sales" stored, the result has a
        // line " Group: Sales", and the other four lines end right after their colon.
        SettingsManager settings = new SettingsManager(App.getAppContext());

        String result;

        result = "\n CustomerGUID: " + settings.getConfigString(PreferenceKeys.pcopCustomerGuid,"");
        result = result + "\n Group: " + settings.getConfigString(PreferenceKeys.pcopContainerName,"");
        result = result + "\n SafeURL: " + settings.getConfigString(PreferenceKeys.pcopSafeUrl,"");
        result = result + "\n UnsafeURL: " + settings.getConfigString(PreferenceKeys.pcopUnsafeUrl,"");
        result = result + "\n Certificate: " + settings.getConfigString(PreferenceKeys.pcopCertificate,"");

        return result;
    }

    // notify result
    private void notifyWizardStep(boolean resultOk) {
        // Sends only the FragmentResult ordinal with no extras; nothing is sent while listener is
        // null.
        if (listener != null) {
            listener.onFragmentResult(
                    resultOk == true ? FragmentResult.PCOP_WIZARD_NEXT_STEP.ordinal() :
                            FragmentResult.PCOP_WIZARD_STEP_ERROR.ordinal(),
                    null);
        }
    }

    @Override
    public void onItemSelected(FragmentResultCallback instance) {
        listener = instance;
    }
}
