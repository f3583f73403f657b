/*
 * Turns the antivirus engine's scan-started and scan-finished broadcasts into scan-state event
 * intents for PCOPIntentService, and wraps EngineScheduler to create scheduled scans. onReceive
 * matches the action and builds an intent with the task id, state ordinal, UTC timestamp and event
 * type. sendServiceAction then tags it with the service action, and startServiceIntent starts the
 * service as a wakeful service. After a finished scan, a one-off scan with periodicity NONE is
 * removed from the scheduler, while periodic scans stay. Any exception during handling is logged
 * and the broadcast is dropped.
 */
package com.syvetra.pcop;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.syvetra.engine.EngineScheduler;
import com.syvetra.engine.IAvEngine;
import com.syvetra.engine.ScanListener;
import com.syvetra.engine.ScheduledScan;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.App;

import java.util.Date;

public class PCOPAnalysisManager extends WakefulBroadcastReceiver{

    private final static String TAG = "PCOPAnalysisManager";

    @Override
    public void onReceive(Context context, Intent intent) {

        // The action may be null; calling compareTo on it then throws, and the catch below only
        // logs it.
        String action = intent.getAction();

        try {

            if (action.compareTo("com.syvetra.engine.EVENT_SCAN_STARTED") == 0) {

                Log.i(TAG, "Analysis started");

                // The scan id arrives as a string extra, so "42" becomes task id 42. A missing or
                // non-numeric value throws NumberFormatException, which is caught below, and no
                // STARTED event is sent.
                int scanid = Integer.valueOf(intent.getStringExtra("com.syvetra.engine.EVENT_PARAM_SCANID"));

                Intent localIntent = PCOPIntentService.newIntent(App.getAppContext());
                localIntent.putExtra("com.syvetra.pcop.eventtaskid", scanid);
                localIntent.putExtra("com.syvetra.pcop.eventstate", PcopEventManager.ScanState.STARTED.ordinal());
                localIntent.putExtra("com.syvetra.pcop.eventdatetime", PcopUtils.formatUtcDate(new Date()));
                localIntent.putExtra("com.syvetra.pcop.eventtype", PcopEventManager.EventType.SCAN_STATE.ordinal());

                sendServiceAction(App.getAppContext(), localIntent, PCOPIntentService.Action.SEND_EVENT_MSG);

            } else if (action.compareTo("com.syvetra.engine.EVENT_SCAN_FINISHED") == 0) {

                Log.i(TAG, "Analysis ended");

                // Store the scanner result
                String result = intent.getStringExtra("com.syvetra.engine.EVENT_PARAM_SCAN_RESULT");
                // valueOf needs the exact constant name. A null or unknown result string throws
                // before any intent is built, so neither the ENDED event nor the scheduler cleanup
                // happens.
                ScanListener.ScanStatus scan_result = ScanListener.ScanStatus.valueOf(result);

                // Store the scan id to create the scanner task event
                int scanid = Integer.valueOf(intent.getStringExtra("com.syvetra.engine.EVENT_PARAM_SCANID"));

                Intent localIntent = PCOPIntentService.newIntent(App.getAppContext());
                localIntent.putExtra("com.syvetra.pcop.eventtaskid", scanid);

                // Every status other than SCAN_COMPLETED_OK is reported as ENDED_WITH_ERRORS.
                if(scan_result == ScanListener.ScanStatus.SCAN_COMPLETED_OK){
                    // Scanner status is END
                    localIntent.putExtra("com.syvetra.pcop.eventstate", PcopEventManager.ScanState.ENDED.ordinal());
                }
                else{
                    // Scanner status is END with ERRORS
                    localIntent.putExtra("com.syvetra.pcop.eventstate", PcopEventManager.ScanState.ENDED_WITH_ERRORS.ordinal());
                }

                localIntent.putExtra("com.syvetra.pcop.eventdatetime", PcopUtils.formatUtcDate(new Date()));
                localIntent.putExtra("com.syvetra.pcop.eventtype", PcopEventManager.EventType.SCAN_STATE.ordinal());

                sendServiceAction(App.getAppContext(), localIntent, PCOPIntentService.Action.SEND_EVENT_MSG);

                // The scheduler is keyed by the string form of the id, the same key scheduleScan
                // creates with String.valueOf(task.idTask). Finished scan 42 is therefore looked
                // up as "42".
                ScheduledScan scanToExecute = EngineScheduler.getInstance().getScheduledScan(String.valueOf(scanid));

                if (scanToExecute != null) {
                    // Only NONE entries are removed, so a one-off scan runs once and then
                    // disappears. DAILY, WEEKLY and MONTHLY entries stay for their next run.
                    if (scanToExecute.periodicity == IAvEngine.eScanPeriodicity.NONE) {
                        EngineScheduler.getInstance().removeScanById(scanToExecute.id);
                        Log.i(TAG, "scan scan.id deleted");
                    }
                    else {
                        Log.i(TAG, "scan has a periodicity of " + scanToExecute.periodicity.name());
                    }
                }
                else {
                    Log.i(TAG, "error, no scan found");
                }
            }
            else {
                Log.i(TAG, "unknown intent " + action);
            }
        }
        catch(Exception e){
            Log.exception(e);
        }
    }

    /**
     * Receives the order to schedule a scan with an specific task, daily, weekly or monthly
     * @param task with the scheduled task information
     * @param policy antivirus policy configuration
     * @return true if it were applied, false otherwise
     */
    boolean scheduleScan(ScheduledTaskPolicy.ScheduledTask task, PolicyAntivirusConfigParser.PolicyAntivirusConfig policy){

        boolean result = false;

        // The result is whatever createScheduledScan reports for this task id, start date and
        // mapped periodicity.
        result = EngineScheduler.getInstance().createScheduledScan(String.valueOf(task.idTask),
                                                             task.startDate,
                                                             toScanPeriodicity(task.repetitions),
                                                             null);
        return result;
    }

    private IAvEngine.eScanPeriodicity toScanPeriodicity(ScheduledTaskPolicy.Repetition repetition){

        // NONE is the fallback for a null repetition and for any value outside the three handled
        // cases. Such a task is scheduled as a one-off that onReceive removes once it finishes;
        // for example, WEEKLY maps to WEEKLY and null maps to NONE.
        IAvEngine.eScanPeriodicity periodicity = IAvEngine.eScanPeriodicity.NONE;

        if(repetition != null) {

            switch (repetition) {
                case DAILY:
                    periodicity = IAvEngine.eScanPeriodicity.DAILY;
                    break;
                case WEEKLY:
                    periodicity = IAvEngine.eScanPeriodicity.WEEKLY;
                    break;
                case MONTHLY:
                    periodicity = IAvEngine.eScanPeriodicity.MONTHLY;
                    break;
                default:
                    break;
            }
        }

        return periodicity;
    }

    /**
     * Checks if there are active scans.
     * @return true if there are active scans, false otherwise.
     */
    boolean hasActiveScans(){
        return EngineScheduler.getInstance().removeAllScheduledScans();
    }


    private void sendServiceAction(Context context, Intent intent, PCOPIntentService.Action action){

        Log.i(TAG, "Start service for action " + action.name());
        // Enum ordinals are sent in the intent, so reordering Action, ScanState or EventType
        // changes what the service reads.
        intent.putExtra("com.syvetra.pcop.action", action.ordinal());
        // The action ordinal is added before starting, so every event intent carries the service
        // operation alongside its payload.
        startServiceIntent(context, intent);
    }

    private void startServiceIntent(Context context, Intent intent) {
        // The explicit component sends the intent to PCOPIntentService in this app's own package.
        // startWakefulService holds a wake lock for this intent until it is released for it.
        ComponentName comp = new ComponentName(context.getPackageName(), PCOPIntentService.class.getName());
        startWakefulService(context, (intent.setComponent(comp)));
    }
}
