/*
 * Handles scan-package requests on the IntentService worker thread, one intent at a time. Each
 * intent needs a ScanRequest extra under EXTRA_LOCATOR_DATA. runScan then creates an
 * AnalysisManager for post-install scanning, scans the request and releases the engine. Results do
 * not come back from runScan: ScanCallback.onResult broadcasts each one through sendResult to
 * AnalysisResultReceiver in this app. createIntent supplies only the action, so the caller must
 * add the ScanRequest extra.
 */
package com.syvetra.engine;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.syvetra.engine.datamodel.IResult;
import com.syvetra.engine.datamodel.IScanStats;
import com.syvetra.engine.datamodel.Result;
import com.syvetra.engine.datamodel.ScanRequest;
import com.syvetra.pandaavapi.datamodel.eScanType;
import com.syvetra.pandaavapi.utils.Log;

public class AnalysisIntentService extends IntentService
{
    private static final String TAG = "AnalysisIntentService";

    public static final String ACTION_SCAN_PACKAGE = "com.syvetra.engine.SCAN_PACKAGE";
    public static final String ACTION_ANALYSIS_RESULT = "com.syvetra.engine.ANALYSIS_RESULT";


    public static final String EXTRA_LOCATOR_DATA = "com.syvetra.engine.EXTRA_LOCATOR_DATA";
    public static final String EXTRA_RESULT_DATA = "com.syvetra.engine.EXTRA_RESULT_DATA";



    public AnalysisIntentService()
    {
        // The system creates the service through the no-argument constructor; the string only
        // names its worker thread.
        super("PandaService");
    }

    public AnalysisIntentService( String name )
    {
        super(name);
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        IResult result = null;

        if( intent==null )
        {
            return; // exit if there is no intent
        }

        String action = intent.getAction();
        ScanRequest locatorData = intent.getParcelableExtra(EXTRA_LOCATOR_DATA);

        // Without a ScanRequest nothing is scanned and no broadcast is sent.
        if( locatorData!=null )
        {
            Log.d(TAG, "onHandleIntent(): " + action + " :: ");

            if (action.compareTo(ACTION_SCAN_PACKAGE) == 0)
            {
                result = runScan(locatorData);
            }
            else
            {
                Log.d(TAG, "unknown action");
            }

            // Sent for known and unknown actions alike. Here result is always null, because
            // runScan returns null and the other branch never sets it, and AnalysisResultReceiver
            // skips a null result.
            sendResult(result);
        }
        else
        {
            // The intent has been received without the necessary
            // data to analyze the entity
            Log.w(TAG,"Intent does not carry additional instructions. Ignoring.");
        }
        Log.d(TAG, "action complete");
    }

    private IResult runScan(ScanRequest locatorData)
    {
        AnalysisManager engine = new AnalysisManager();
        engine.initialize(new ScanCallback(), eScanType.SCAN_ON_POSTINSTALL);
        engine.scan(locatorData);
        engine.releaseReference();
        return null;
    }

    private void sendResult(IResult result)
    {
        // Because of the cast, any IResult passed in must be a Result or null; another
        // implementation would throw ClassCastException.
        Result extraResult = (Result) result;

        // An explicit component plus the package restricts delivery to AnalysisResultReceiver in
        // this app.
        Intent intent = new Intent(getApplicationContext(),AnalysisResultReceiver.class);
        intent.setAction(ACTION_ANALYSIS_RESULT);
        intent.setPackage(getApplicationContext().getPackageName());
        intent.putExtra(EXTRA_RESULT_DATA,extraResult);
        sendBroadcast(intent);
    }

    public static Intent createIntent(Context ctx)
    {
        Intent intentService = new Intent(ctx,AnalysisIntentService.class);
        intentService.setAction(ACTION_SCAN_PACKAGE);
        return intentService;
    }

    /**
     * Receives the notifications from the engine. Results are
     * forwarded to AnalysisResultReceiver; the rest are ignored.
     */
    private class ScanCallback implements com.syvetra.engine.ScanListener
    {
        @Override
        public void onScanCompleted(IScanStats stats, ScanStatus status) {
        }

        @Override
        public void onResult(IResult result)
        {
            // Each result gets its own broadcast, so a scan that reports several results produces
            // several receiver calls.
            sendResult(result);
        }

        @Override
        public void onProgress(String filename, int status) {
        }

        @Override
        public void onPathScanned(String filename) {
        }

    }
}
