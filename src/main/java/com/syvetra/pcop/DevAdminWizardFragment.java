/*
 * Asks the user to grant device administrator rights to the app's DeviceAdminManager receiver as
 * one wizard step. The continue button opens the system's add-device-admin screen through
 * startActivityForResult. onActivityResult turns RESULT_OK into a next-step result and any other
 * outcome into a redrawn error version of the same screen, where the user can try again. A
 * separate link reports a step error without activating, and a long press on the test button
 * reports success directly. Results travel only through the FragmentResultCallback supplied by
 * onItemSelected.
 */
package com.syvetra.pcop;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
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

import com.syvetra.antitheft.DeviceAdminManager;
import com.syvetra.pandaav.FragmentResults.FragmentResult;
import com.syvetra.pandaav.ItemCallback;
import com.syvetra.pandaav.FragmentResultCallback;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;
import com.syvetra.utils.FontManager;
import com.syvetra.utils.ProductStrings;

public class DevAdminWizardFragment extends Fragment implements ItemCallback {

    public static final String                TAG = "FragmentWizardIntegrationDevAdmin";
    /**
     * Boolean argument read in onCreateView; when true, the header shows the error title on the
     * negative background.
     */
    public static final String                SHOW_ERROR_EXTRA = "com.syvetra.pandaav.pcop.FragmentWizardIntegrationFile.SHOW_ERROR"; // show error layout if set
    /**
     * Matched in onActivityResult to recognise the reply from the device admin screen.
     */
    public static final int                   DEV_ADMIN_REQUEST_CODE = 401;

    private Context                           context = null;
    private Activity                          activity = null;
    private View                              rootView = null;
    private FragmentResultCallback                   listener = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView - PCOP devadmin view");

        View fragmentView = inflater.inflate(R.layout.pcop_fragment_wizard_devadmin, container, false );
        rootView = fragmentView;

        context = getActivity().getApplicationContext();
        activity = getActivity();

        // getArguments() must be non-null here, so the fragment has to be created with an
        // arguments bundle even when the flag is absent. A missing flag falls back to the normal
        // layout.
        boolean bShowError = getArguments().getBoolean(SHOW_ERROR_EXTRA,
                                                       false);

        bindViews(fragmentView ,
                  bShowError);

        applyStyle(context, fragmentView);


        return fragmentView;
    }

    private void applyStyle(Context context, View viewTree) {
        FontManager.applyFonts(context, viewTree);
    }

    /**
     * Can run more than once on the same view tree, since onActivityResult calls it again with
     * true. Because setOnClickListener replaces the previous listener, the handlers are not
     * stacked.
     */
    private void bindViews(View v, boolean bShowError) {

        View headerLayout = v.findViewById(R.id.pcopWizardHeaderLayout);

        if (headerLayout != null){

            TextView headerTitle = (TextView)headerLayout.findViewById(R.id.generic_header_text);
            headerTitle.setText(bShowError ? R.string.pcop_wizard_devadmin_header_title_error : R.string.pcop_wizard_devadmin_header_title);

            // The negative background is only ever added here, never reset, so once the error
            // variant is drawn it stays for the life of this view.
            if (bShowError == true) {
                headerLayout.setBackgroundResource(R.color.generic_negative_header_veil);
            }

        }

        Button continueButton  = (Button) v.findViewById(R.id.pcopWizardDevAdminContinue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchDeviceAdminSettings();
            }
        });

        TextView continueWithoutDevAdminTextView  = (TextView) v.findViewById(R.id.pcopWizardDevAdminLink);
        continueWithoutDevAdminTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skipping activation is reported with the PCOP_WIZARD_STEP_ERROR ordinal.
                notifyWizardStep(false);
            }
        });

        // Long click on this button skips this step, for test automation
        ((Button) v.findViewById(R.id.pcopButtonTestAuto)).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Log.w(TAG, "onLongClick: DevAdmin step skipped! Make sure this is " +
                    "caused by test automation");
                notifyWizardStep(true);
                return true;
            }
        });

        TextView descriptionText  = (TextView) v.findViewById(R.id.pcopWizardDevAdminText);
        descriptionText.setText(ProductStrings.getInstance().getString(R.string.pcop_wizard_devadmin_description));
    }

    /**
     * Asks the user to activate the device admin for this app
     */
    private void launchDeviceAdminSettings() {
        Log.d(TAG, "Launch dev Admin settings");

        // Names the receiver class that the system is asked to activate, within the package given
        // by App.getAppContext().
        ComponentName devAdminReceiver =
                new ComponentName(App.getAppContext(),
                                  DeviceAdminManager.class);

        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, devAdminReceiver);
        // Add explanatory text
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                ProductStrings.getInstance().getString(R.string.device_admin_explanation));
        // Started from the fragment rather than the activity, so the reply is routed back to this
        // fragment's onActivityResult with request code 401.
        startActivityForResult(intent,
                DEV_ADMIN_REQUEST_CODE);

    }


    @Override
    public void onStart() {
        super.onStart();
        // send analytics signal for this screen view
        Analytics.sendScreenView("PCOP_Wizard_DevAdmin");

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult requestCode " + requestCode + " resultCode " + resultCode);

        if (requestCode == DEV_ADMIN_REQUEST_CODE) {
            // Any result other than RESULT_OK, including the user backing out, redraws this screen
            // in its error form instead of sending an error result. The user therefore stays on
            // this step and can press continue again.
            if (resultCode == android.app.Activity.RESULT_OK) {
                Log.i(TAG, "Device Admin Activated");
                notifyWizardStep(true);
            } else {
                Log.i(TAG, "Device Admin NOT Activated");
                bindViews(rootView, true);
            }
        }
    }


    // notify result
    private void notifyWizardStep(boolean resultOk) {
        if (listener != null) {
            // The listener gets the FragmentResult ordinal and no extras; if no listener has been
            // set, the outcome is lost.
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
