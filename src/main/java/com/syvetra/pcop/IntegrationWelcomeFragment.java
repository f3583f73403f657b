/*
 * Shows the first wizard screen and moves the wizard on once the camera permission needed for QR
 * scanning is held. The continue button either reports the next step at once or requests the
 * permission. onRequestPermissionsResult only records a grant in permissionGranted, and onResume
 * later consumes that flag and reports the next step. Results go to the listener supplied through
 * onItemSelected, and are dropped while none is set.
 */
package com.syvetra.pcop;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syvetra.pandaav.FragmentResults;
import com.syvetra.pandaav.ItemCallback;
import com.syvetra.pandaav.RequestCodes;
import com.syvetra.pandaav.FragmentResultCallback;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.FontManager;
import com.syvetra.utils.ProductStrings;
import com.syvetra.utils.SystemPermissions;

public class IntegrationWelcomeFragment extends Fragment implements ItemCallback {

    public static final String TAG = "FragmentWizardIntegrationWelcome";

    private Context appContext = null;
    private Activity hostActivity = null;

    private View rootView = null;
    private FragmentResultCallback wizardListener = null;
    /**
     * Set when the camera request is granted, and cleared in onResume before reporting, so one
     * grant advances the wizard only once.
     */
    private boolean permissionGranted = false;

    public IntegrationWelcomeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView - PCOP welcome view");

        rootView = inflater.inflate(R.layout.pcop_fragment_wizard_welcome, container, false);

        appContext = getActivity().getApplicationContext();
        hostActivity = getActivity();

        setupViews(rootView);

        applyViewStyle(appContext, rootView);

        return rootView;
    }

    private void applyViewStyle(Context context, View rootView) {

        FontManager.applyFonts(context,rootView);
    }

    private void setupViews(View rootView){

        final View headerLayout = rootView.findViewById(R.id.pcopWizardHeaderLayout);
        // The header is optional in this layout; its title is set only when the header view
        // exists.
        if (headerLayout != null) {
            final TextView headerTitle = (TextView) headerLayout.findViewById(R.id.generic_header_text);
            String headerText = ProductStrings.getInstance().getString(R.string.pcop_wizard_welcome_header_title); 
            headerTitle.setText(headerText);
        }

        Button btAction = (Button) rootView.findViewById(R.id.pcopWizardWelcomeQRContinue);
        btAction.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // If the permission is already held, the wizard advances immediately and
                        // no request is made.
                        if (SystemPermissions.checkPermission(App.getAppContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            final String[] CameraPermissons = {Manifest.permission.CAMERA};
                            // The request code is the ordinal of
                            // IntegrationWizard_AskCameraPermissionForQR, which
                            // onRequestPermissionsResult compares against to recognise the answer.
                            SystemPermissions.requestFragmentPermissions(IntegrationWelcomeFragment.this,
                                                                         CameraPermissons,
                                                                         RequestCodes.RequestCode.IntegrationWizard_AskCameraPermissionForQR.ordinal(),
                                                                         true);
                        }else{
                            notifyNextStep(true);
                        }

                    }
                });

        TextView linkToWeb = (TextView) rootView.findViewById(R.id.pcopWelcomeWizardLink);
        linkToWeb.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommonUtils.launchUrl(App.getAppContext(), "Home", null, null);
                    }
                }
        );

        TextView tvMainText = (TextView)rootView.findViewById(R.id.pcopWelcomeWizardText);
        tvMainText.setText(ProductStrings.getInstance().getString(R.string.pcop_wizard_welcome_main_text));

        // pcopWelcomeWizardLink is the same view as linkToWeb, so this sets the text of the link
        // wired above.
        TextView tvLinkText = (TextView)rootView.findViewById(R.id.pcopWelcomeWizardLink);
        tvLinkText.setText(ProductStrings.getInstance().getString(R.string.pcop_wizard_welcome_link_web));
    }


    @Override
    public void onStart() {
        super.onStart();

        Analytics.sendScreenView("PCOP_Wizard_Welcome");
    }

    /**
     * Called only with true in this class. It sends the next-step ordinal with no extras and does
     * nothing when no listener is set.
     */
    private void notifyNextStep( boolean resultOK) {

        if (wizardListener != null) {
            int result;
            if (resultOK) {
                result = FragmentResults.FragmentResult.PCOP_WIZARD_NEXT_STEP.ordinal();
            } else {
                result = FragmentResults.FragmentResult.PCOP_WIZARD_STEP_ERROR.ordinal();
            }
            wizardListener.onFragmentResult(result,null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reporting waits for onResume instead of happening in the permission callback. After a
        // denial the flag stays false and the user remains on this screen until the button is
        // pressed again.
        if (permissionGranted){
            permissionGranted = false;
            notifyNextStep(true);
        }
    }

    @Override
    public void onItemSelected(FragmentResultCallback callback) {
        wizardListener = callback;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(TAG,"onRequestPermissionsResult() -> Enter with request code: " + requestCode);
        // Answers to other request codes are ignored, and the flag is set only when
        // SystemPermissions.allGranted accepts grantResults.
        if (requestCode == RequestCodes.RequestCode.IntegrationWizard_AskCameraPermissionForQR.ordinal()) {
            if (SystemPermissions.allGranted(grantResults)) {
                permissionGranted = true;
            }
        }
    }
}
