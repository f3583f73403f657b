/*
 * Runs the wizard's live QR scan: a Google Mobile Vision barcode detector reads frames from a
 * camera preview. When ARG_SHOW_ERROR is set, an error panel with a Retry button is shown instead.
 * updateScannerView switches between the two panels and builds the camera source.
 * startCameraPreview attaches that source to the CameraSourcePreview, both in onResume and after
 * Retry; onPause and onDestroy stop and release it. Detected barcodes arrive in onBarcodeDetected,
 * which reports the raw text under ARG_SCANNED_CONTENT, or a step error when the text is missing
 * or empty, to the listener set with onItemSelected.
 */
package com.syvetra.pcop;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.syvetra.pandaav.FragmentResults;
import com.syvetra.pandaav.ItemCallback;
import com.syvetra.pandaav.FragmentResultCallback;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;
import com.syvetra.utils.FontManager;
import com.syvetra.utils.ProductStrings;
import com.syvetra.utils.googlebarcodescanner.BarcodeListener;
import com.syvetra.utils.googlebarcodescanner.BarcodeProcessor;
import com.syvetra.utils.googlebarcodescanner.CameraSourcePreview;

import java.io.IOException;

public class QrScanWizardFragment extends Fragment implements ItemCallback, BarcodeListener {

    public static final String TAG = "FragmentWizardIntegrationQR";

    private static final int PLAY_SERVICES_REQUEST = 9001;

    /**
     * Stays null until startCameraPreview looks it up in the current view, and is reset in
     * onCreateView so a new view never reuses the preview of an old one.
     */
    private CameraSourcePreview cameraPreview;
    /**
     * Built by createCameraSource. It is released and set to null when attaching it fails, so the
     * next startCameraPreview builds a fresh one.
     */
    private CameraSource cameraSource;

    /**
     * Mirrors the last showError value passed to updateScannerView; onResume leaves the camera off
     * while the error panel is up.
     */
    private boolean scanErrorShown = false;

    private View rootView = null;
    private View cameraLayout = null;
    private View qrScannerLayout = null;
    private FragmentResultCallback wizardListener = null;

    public static final String ARG_SHOW_ERROR = "com.syvetra.pandaav.pcop.FragmentWizardIntegrationQR.SHOW_ERROR";
    public static final String ARG_SCANNED_CONTENT = "com.syvetra.pandaav.pcop.FragmentWizardIntegrationQR.SCANNED_CONTENT";

    public QrScanWizardFragment() {
        // Required empty public constructor
    }


    // Inflate the layout for this fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.pcop_fragment_wizard_qrscan, container, false);

        // A new view hierarchy needs its own layout and preview references.
        if (cameraPreview != null) cameraPreview.release();
        cameraPreview = null;
        cameraLayout = null;
        qrScannerLayout = null;

        // Without this argument the live scanner is shown. getArguments() is dereferenced
        // directly, so an arguments bundle must be supplied.
        boolean showError = getArguments().getBoolean(ARG_SHOW_ERROR, false);
        updateScannerView(rootView, showError);

        applyViewStyle(App.getAppContext(), rootView);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // For example, after Retry sets the flag to false, a later pause and resume restarts the
        // preview.
        if (!scanErrorShown) {
            startCameraPreview();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the preview whenever the fragment leaves the foreground; onResume starts it again.
        if (cameraPreview != null) cameraPreview.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cameraPreview != null) cameraPreview.release();
    }

    private void applyViewStyle(Context context, View rootView) {
        FontManager.applyFonts(context,rootView);
    }

    private void updateScannerView(View rootView, boolean showError) {
        // Recorded before the panels change, so onResume follows whichever panel was shown last.
        scanErrorShown = showError;

        // The layouts are looked up once per view and reused when Retry calls this method again.
        if(cameraLayout == null)
            cameraLayout = rootView.findViewById(R.id.cameraLayout);
        if(qrScannerLayout == null)
            qrScannerLayout = rootView.findViewById(R.id.layoutQRScanner);

        if (showError) {

            // Stops any running preview before the camera panel is hidden.
            if (cameraPreview != null) cameraPreview.stop();

            qrScannerLayout.setVisibility(View.VISIBLE);
            cameraLayout.setVisibility(View.GONE);

            final View headerLayout = rootView.findViewById(R.id.pcopWizardHeaderLayout);
            if (headerLayout != null) {
                TextView headerTitle = (TextView) headerLayout.findViewById(R.id.generic_header_text);
                headerTitle.setText(R.string.pcop_wizard_qrscan_header_title);
                headerLayout.setBackgroundResource(R.color.generic_negative_header_veil);
            }

            TextView tvScanError = (TextView) rootView.findViewById(R.id.pcopWizardQRText);
            tvScanError.setText(ProductStrings.getInstance().getString(R.string.pcop_wizard_qrscan_scanned_content_error));

            ImageView ivScanError = (ImageView) rootView.findViewById(R.id.pcopWizardQRImage);
            String contentDescription = ProductStrings
                    .getInstance()
                    .getString(R.string.pcop_wizard_qrscan_description);
            ivScanError.setContentDescription(contentDescription);

            Button btRetry = (Button) rootView.findViewById(R.id.pcopWizardQRButtonScan);
            btRetry.setText(R.string.pcop_wizard_button_retry);
            btRetry.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Retry switches back to the scanner panel, which builds a new camera
                            // source, and then attaches that source to the preview.
                            updateScannerView(QrScanWizardFragment.this.rootView,false);
                            startCameraPreview();
                        }
                    });

        } else {
            qrScannerLayout.setVisibility(View.GONE);
            cameraLayout.setVisibility(View.VISIBLE);

            // RealTime QR Scan
            createCameraSource(true, false);
        }
    }

    /**
     * Builds a detector whose results flow through a MultiProcessor into a BarcodeProcessor and on
     * to this fragment. The detector is then wrapped in a CameraSource that the preview later
     * runs; the result is stored in cameraSource.
     */
    private void createCameraSource(boolean autoFocus, boolean useFlash) {
        Context context = App.getAppContext();

        // Camera frames are scanned with the barcode detector of the Google Mobile Vision API.
        BarcodeDetector barcodeDetector =
                new BarcodeDetector.Builder(context).build();

        // Processor that reports detected barcodes to this fragment.
        BarcodeProcessor barcodeProcessor = new BarcodeProcessor();
        // This listener registration is what routes every detection to onBarcodeDetected.
        barcodeProcessor.setListener(this);

        barcodeDetector.setProcessor(new MultiProcessor.Builder(barcodeProcessor).build());

        // A detector that is not yet operational is only logged, and the camera source is still
        // built around it.
        if (!barcodeDetector.isOperational()) {
            Log.i(TAG, "Detector dependencies are not yet available.");

            // Filter is created but never registered.
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);

        }

        // Back camera, 1600x1024 preview, 15 fps.
        CameraSource.Builder builder =
                new CameraSource.Builder(context, barcodeDetector)
                        .setFacing(0)
                        .setRequestedPreviewSize(1600, 1024)
                        .setRequestedFps(15.0f);

        // Auto focus is only enabled on API 14 and above.
        if (Build.VERSION.SDK_INT >= 14)
            builder.setAutoFocusEnabled(true);

        cameraSource = builder.build();
    }

    private void startCameraPreview() {
        Context context = App.getAppContext();

        // Unavailable Google Play services are only logged; the preview is still attempted.
        int code = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context);
        if (code != ConnectionResult.SUCCESS) {
            Log.i(TAG,"Google play service not installed");
        }

        // Builds a source when none exists, for example after a failed attach released the
        // previous one.
        if (cameraSource == null)
            createCameraSource(true, false);


        if (cameraSource != null) {
            try {

                // The preview view is looked up once per view and then reused.
                if (cameraPreview == null) {
                    cameraPreview =
                            (CameraSourcePreview) rootView.findViewById(R.id.preview);
                }

                // An IOException from this call releases the source and sets it to null, leaving
                // the preview unstarted until the next call.
                cameraPreview.setCameraSource(cameraSource);
            }  catch (IOException e) {
                Log.e(TAG,"Unable to start camera source: " + e);
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Analytics.sendScreenView("PCOP_Wizard_QRScan");
    }

    /**
     * Sends the next-step or step-error ordinal with the given extras; nothing is sent while no
     * listener is set.
     */
    private void notifyStep( boolean resultOK, Bundle extras) {
        if (wizardListener != null) {
            int result;
            if (resultOK) {
                result = FragmentResults.FragmentResult.PCOP_WIZARD_NEXT_STEP.ordinal();
            } else {
                result = FragmentResults.FragmentResult.PCOP_WIZARD_STEP_ERROR.ordinal();
            }
            wizardListener.onFragmentResult(result,extras);
        }
    }


    @Override
    public void onItemSelected(FragmentResultCallback callback) {
        wizardListener = callback;
    }

    @Override
    public void onBarcodeDetected(Barcode barcode) {

        //IMPORTANT: Use barcode.rawValue for getting the content of a barcode
        if ((barcode.rawValue == null) || (barcode.rawValue.isEmpty())) {

            // A missing or empty value is reported as a step error with no bundle.
            notifyStep(false, null);

        } else {

            // The raw text travels under ARG_SCANNED_CONTENT together with the next-step result,
            // and is logged afterwards.
            Bundle args = new Bundle();
            args.putString(ARG_SCANNED_CONTENT, barcode.rawValue);

            notifyStep(true,args);

            Log.i(TAG,"Scanned from fragment: " + barcode.rawValue);
        }

    }
}
