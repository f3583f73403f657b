/*
 * Retries a pending purchase recovery from a repeating alarm. On boot it re-arms the alarm only
 * when PandaPurchaseManager reports a pending recovery; on each alarm firing it records the run
 * and, when the network is connected, creates a PandaPurchaseManager with this receiver as its
 * listener and starts recovery. The manager is disposed at once if recovery does not return
 * RESULT_OK, otherwise when notifyFinalize arrives. setRecoveryAlarm also keeps the recovery start
 * time in settings, recording it on a forced call and removing it on an unforced one.
 */
package com.syvetra.inappg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.InternetUtils;
import com.syvetra.utils.RepeatingAlarmHelper;

import java.util.List;

/**
 * This class handles the pending recoveries when the device boots or when the alarm is executed
 */
public class RecoveryAlarmReceiver extends BroadcastReceiver implements PandaPurchaseManager.Listener {

    private final static String TAG = "RecoveryAlarmReceiver";
    public static final String PURCHASE_RECOVERY_ACTION = "com.syvetra.inappg.PURCHASE_RECOVERY_INTENT";

    /**
     * References the manager from a successful recoverPendingPurchase call until its
     * notifyFinalize callback; null at all other times.
     */
    private PandaPurchaseManager purchaseRecovery = null;

    /**
     * The same request code identifies the alarm both when it is set and when its last execution
     * is saved.
     */
    public static int RECOVERY_REQUEST_CODE = 9627456;
    /**
     * 1000 * 60 * 30 = 1,800,000 ms, used both as the delay to the first firing and as the repeat
     * interval.
     */
    public static int RECOVERY_INTERVAL_MS = 1000 * 60 * 30; // 30 minutes

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i(TAG, "RecoveryAlarmReceiver OnReceive");
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction()))
        {
            // When the boot is completed, check if there is a pending recovery. If there is,
            // restart the alarm.
            Log.i(TAG, "boot complete intent");
            if (PandaPurchaseManager.hasPendingRecovery())
            {
                // force is true, so an existing recovery start time is kept and a reboot does not
                // restart the count of how long recovery has been pending.
                setRecoveryAlarm(context, true);
                Log.i(TAG, "Alarm set on boot");
            }
        } else  {
            String action = intent.getAction();
            if (action.equals(PURCHASE_RECOVERY_ACTION)) {

                // Save the last execution and check if there is internet connection.
                // if there is internet connection, create a PandaPurchaseManager instance to recover the pending recovery.
                Log.i(TAG, "Confirm retry intent");
                // The run is saved before the network check, so a firing without connectivity
                // still counts as an execution.
                RepeatingAlarmHelper.saveLastExecution(PURCHASE_RECOVERY_ACTION, RECOVERY_REQUEST_CODE);
                if (InternetUtils.isNetworkConnected(App.getAppContext())) {
                    purchaseRecovery = new PandaPurchaseManager(this, new PandaPurchaseBroker(), "Recovery");

                    // On any result other than RESULT_OK the manager is released here; on
                    // RESULT_OK it stays referenced until notifyFinalize.
                    if (purchaseRecovery.recoverPendingPurchase() != PurchaseHandler.PurchaseResult.RESULT_OK)
                    {
                        purchaseRecovery.dispose();
                        purchaseRecovery = null;
                    }
                } else {
                    Log.i(TAG, "No internet connection, do nothing");
                }
            } else if (intent.getAction().equals("com.syvetra.diagnosis.DiagnosisManager.CONNECTIVITY_RECOVERED")) {
                // Only logged; no recovery is started from this intent.
                Log.i(TAG, "Connectivity recovered intent");

            } else {
                Log.i(TAG, "Unknown Intent " + intent.getAction());
            }
        }

    }

    /**
     * Configure alarm
     * @param context
     * @param force if true, the recovery start datetime is stored if missing; if false, it is removed
     */
    public void setRecoveryAlarm(Context context, boolean force)
    {
        Log.i(TAG, "set alarm " + force);
        // The first firing is one interval after now on the elapsed-since-boot clock, then it
        // repeats every interval.
        RepeatingAlarmHelper.setRepeatingAlarm(
                3,
                context,
                RecoveryAlarmReceiver.class,
                PURCHASE_RECOVERY_ACTION,
                RECOVERY_REQUEST_CODE,
                SystemClock.elapsedRealtime() + RECOVERY_INTERVAL_MS,
                RECOVERY_INTERVAL_MS,
                force);

        if (force)
        {
            SettingsManager sm = new SettingsManager(App.getAppContext());
            // -1 marks a missing value; an existing start time is left alone, so the earliest
            // forced call sets it.
            long currentTime = sm.getConfigLong(PreferenceKeys.inAppRecoveryStartDateTime, -1);
            if (currentTime == -1)
            {
                currentTime = CommonUtils.getCurrentTimeSeconds();
                Log.i(TAG, "Set recovery start datetime " + CommonUtils.formatDateTimeNoSeconds(currentTime));
                sm.setConfigLong(PreferenceKeys.inAppRecoveryStartDateTime, currentTime);
            }
        } else {
            // Clearing the start time lets the next forced call record a fresh one.
            SettingsManager settingsManager = new SettingsManager(App.getAppContext());
            settingsManager.removeItem(PreferenceKeys.inAppRecoveryStartDateTime);
            Log.i(TAG, "Recovery start datetime removed");
        }

    }

    @Override
    public void notifySkus(PurchaseHandler.PurchaseResult result, List<SkuData> data) {
        //no action needed
    }

    @Override
    public void notifyPurchase(PurchaseHandler.PurchaseResult result, PurchaseRequest data) {
        //no action needed
    }

    @Override
    public void notifyFinalize(PurchaseHandler.PurchaseResult result, String data) {

        // Releases the recovery manager once its flow finishes, whatever the result; the null
        // check skips a finalize that arrives after an immediate disposal.
        if (purchaseRecovery != null) {
            purchaseRecovery.dispose();
            purchaseRecovery = null;
        }
    }

    @Override
    public void notifyResult(PurchaseHandler.PurchaseResult result) {
        //no action needed
    }

    @Override
    public void notifyPending(PurchaseHandler.PurchaseResult result, boolean pending) {

        // no action needed
    }


    /**
     * Returns RESULT_ERROR_PANDA_SERVER_DOWN for every purchase without looking at its arguments.
     */
    public class ServerDownHandler implements PurchaseHandler {

        @Override
        public PurchaseResult processPurchase(PurchaseRequest purchase, ConfirmResponse result) {
            return PurchaseHandler.PurchaseResult.RESULT_ERROR_PANDA_SERVER_DOWN;
        }
    }

}
