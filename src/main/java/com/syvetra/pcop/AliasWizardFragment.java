/*
 * Collects a non-blank text value in one wizard step and, on continue, stores it through
 * ConfigStore.setChannel before reporting the step as passed. onCreateView inflates the layout,
 * and bindViews looks up the views. It also installs a text watcher that keeps the continue button
 * enabled only while the field holds non-whitespace text. The button's click handler writes the
 * value and calls notifyWizardStep. The result reaches the wizard only through the
 * FragmentResultCallback handed in by onItemSelected, so that call must happen before the user
 * presses continue.
 */
package com.syvetra.pcop;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syvetra.corporatecommons.ConfigStore;
import com.syvetra.pandaav.FragmentResults.FragmentResult;
import com.syvetra.pandaav.ItemCallback;
import com.syvetra.pandaav.FragmentResultCallback;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.FontManager;

public class AliasWizardFragment extends Fragment implements ItemCallback {

    public static final String TAG = "FragmentWizardIntegrationAlias";

    private Context appContext = null;
    private Activity activity = null;
    private View rootView = null;
    /**
     * Set only by onItemSelected; while it is null, notifyWizardStep drops the result without any
     * error.
     */
    private FragmentResultCallback listener = null;

    private View progressLayout = null;
    private View aliasLayout = null;
    private EditText aliasEdit = null;
    private TextView titleText = null;
    private TextView descriptionText = null;
    private Button continueButton = null;

    public AliasWizardFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.pcop_fragment_wizard_alias, container, false );

        appContext = getActivity().getApplicationContext();
        activity = getActivity();

        bindViews(rootView);

        applyStyle(appContext, rootView);

        return rootView;
    }

    private void applyStyle(Context context, View viewTree) {
        FontManager.applyFonts(context, viewTree);
    }

    // show/hide progress bar
    private void showProgress(boolean showProgressBar) {
        // Each layout is null-checked so this can run before bindViews has found it. Once both
        // exist, they are toggled in opposite directions so that only one of progress and content
        // is visible.
        if (progressLayout != null) {
            progressLayout.setVisibility(showProgressBar ? View.VISIBLE : View.GONE);
        }

        if (aliasLayout != null) {
            aliasLayout.setVisibility(showProgressBar ? View.GONE : View.VISIBLE);
        }
    }

    private void bindViews(View v) {

        // stablish the header title
        View headerLayout = v.findViewById(R.id.pcopWizardHeaderLayout);
        if (headerLayout != null){
            TextView headerTitle = (TextView)headerLayout.findViewById(R.id.generic_header_text);
            headerTitle.setText(R.string.pcop_wizard_alias_header_title);

        }

        // progress layout
        progressLayout = v.findViewById(R.id.PCOPWizardResultProgressLayout);
        // aliasLayout has not been looked up yet at this point, so only the progress layout is
        // hidden here; the alias content keeps the visibility set in the XML layout.
        showProgress(false);

        // content main layout
        aliasLayout = v.findViewById(R.id.pcopWizardAliasLayout);

        // description text
        descriptionText = (TextView)v.findViewById(R.id.descriptInfo);

        aliasEdit = (EditText)v.findViewById(R.id.PCOPWizardAliasEdit);
        // The watcher uses continueButton, which is assigned a few lines below. This works because
        // afterTextChanged runs only on later edits, and by then the button is bound.
        aliasEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean isValidPassword = false;

                // Whitespace-only input counts as empty: for "  " the raw length is 2 but the
                // trimmed length is 0, so the button stays disabled, while "ab " enables it.
                if ((aliasEdit.length() > 0) &&
                     aliasEdit.getText() != null &&
                     aliasEdit.getText().toString().trim().length() > 0) {
                    isValidPassword = true;
                }

                continueButton.setEnabled(isValidPassword);
            }
        });

        continueButton = (Button)v.findViewById(R.id.pcopWizardAliasContinue);
        // Starts disabled because the field is empty on first display and the watcher fires only
        // on changes.
        continueButton.setEnabled(false);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores the text exactly as typed, including any leading or trailing spaces that
                // the enable check ignored.
                ConfigStore.setChannel(aliasEdit.getText().toString());
                notifyWizardStep(true);
            }
        });


    }

    @Override
    public void onStart() {
        super.onStart();
        // send analytics signal for this screen view
        Analytics.sendScreenView("PCOP_Wizard_Alias");

    }

    // notify result
    private void notifyWizardStep(boolean resultOk) {
        if (listener != null) {
            // The wizard receives the enum ordinal rather than the enum. Only true is ever passed
            // here, so this fragment reports only the next-step result.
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
