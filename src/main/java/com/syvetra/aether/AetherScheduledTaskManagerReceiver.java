/*
 * Reports the progress of engine scans back as Aether task status messages. Scan started, finished
 * and timeout broadcasts are each mapped to a task id through extractTaskId and looked up in
 * EngineScheduler. For a scheduled scan with a current iteration date, a status intent is built
 * and handed to AetherIntentService through a wakeful service start. The status is InProgress,
 * Succeeded, Failed or Timeout, and the intent carries the original and actual execution times.
 * ReportManagerReceiver is disabled when a scan starts and re-enabled when it finishes or times
 * out. A finished scan with no scheduled entry is treated as on-demand and triggers a report send
 * on a background thread.
 */
package com.syvetra.aether;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.syvetra.aether.tasks.TaskStatus;
import com.syvetra.corporatecommons.ReportManagerReceiver;
import com.syvetra.corporatecommons.ItemManagerFactory;
import com.syvetra.engine.EngineScheduler;
import com.syvetra.engine.IAvEngine;
import com.syvetra.engine.ScanListener;
import com.syvetra.engine.ScheduledScan;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.TimeUtils;

import java.util.Date;
import java.util.StringTokenizer;

public class AetherScheduledTaskManagerReceiver extends WakefulBroadcastReceiver
{

    private static final String TAG = "AetherScheduledTaskManagerReceiver";
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i(TAG, "onReceive");
        String intentAction = intent.getAction();
        // Stays empty unless one of the three known scan actions extracts an id.
        String taskId="";
        if ( intentAction.compareTo("com.syvetra.engine.EVENT_SCAN_STARTED")==0)
        {
            Log.i (TAG, "Analysis started");
            // Kept disabled for the length of the scan; the finished and timeout branches turn it
            // back on.
            ReportManagerReceiver.setEnabled(false);
            String scanId= intent.getStringExtra("com.syvetra.engine.EVENT_PARAM_SCANID");
            // The task id is the first "|"-separated token of the scan id. For example, "42|abc"
            // looks up scheduled scan "42".
            taskId=extractTaskId (scanId);
            ScheduledScan ss= EngineScheduler.getInstance().getScheduledScan(taskId);
            String originalDate;
            if (ss!=null)
            {
                // Without currentIterationDate no status message is sent, because the message must
                // carry the scheduled (original) time.
                if (ss.currentIterationDate!=null)
                {
                    originalDate=ss.currentIterationDate;
                    Intent aetherIntent= AetherIntentService.createIntent(App.getAppContext());
                    aetherIntent.putExtra("com.syvetra.aether.eventtaskid", taskId);
                    // The state travels as the TaskStatus ordinal, so reordering that enum changes
                    // the numbers the service receives.
                    aetherIntent.putExtra("com.syvetra.aether.eventstate", TaskStatus.InProgress.ordinal());
                    aetherIntent.putExtra("com.syvetra.aether.eventoriginaldatetime", originalDate);
                    // Current time in seconds is multiplied by 1000 to build a millisecond Date.
                    // For example, 1,700,000,000 s becomes 1,700,000,000,000 ms, which is then
                    // ISO-formatted.
                    aetherIntent.putExtra("com.syvetra.aether.eventexecutiondatetime", TimeUtils.formatIsoDate(new Date(CommonUtils.getCurrentTimeSeconds()*1000)));
                    sendServiceAction (App.getAppContext(), aetherIntent, AetherIntentService.AetherAction.SEND_TASK_STATUS_MSG);
                }
            }
        }
        else if ( intentAction.compareTo("com.syvetra.engine.EVENT_SCAN_FINISHED")==0)
        {
            Log.i (TAG, "Analysis ended");

            // The result extra must hold the exact name of a ScanStatus constant, since valueOf
            // throws for any other string.
            ScanListener.ScanStatus scanStatus=
                    ScanListener.ScanStatus.valueOf(intent.getStringExtra("com.syvetra.engine.EVENT_PARAM_SCAN_RESULT"));

            String scanId=intent.getStringExtra("com.syvetra.engine.EVENT_PARAM_SCANID");
            taskId=extractTaskId (scanId);
            ScheduledScan ss= EngineScheduler.getInstance().getScheduledScan(taskId);
            String originalDate;

            if (ss!=null)
            {
                Log.i (TAG, "Scheduled scan ended");
                if (ss.currentIterationDate!=null)
                {
                    originalDate=ss.currentIterationDate;
                    Intent aetherIntent= AetherIntentService.createIntent(App.getAppContext());

                    aetherIntent.putExtra("com.syvetra.aether.eventtaskid", taskId);
                    // Every status other than SCAN_COMPLETED_OK, including cancellations or
                    // errors, is reported as Failed.
                    if (scanStatus== ScanListener.ScanStatus.SCAN_COMPLETED_OK)
                    {
                        aetherIntent.putExtra("com.syvetra.aether.eventstate", TaskStatus.Succeeded.ordinal());
                    }
                    else
                    {
                        aetherIntent.putExtra("com.syvetra.aether.eventstate", TaskStatus.Failed.ordinal());
                    }
                    aetherIntent.putExtra("com.syvetra.aether.eventoriginaldatetime", originalDate);
                    aetherIntent.putExtra("com.syvetra.aether.eventexecutiondatetime", TimeUtils.formatIsoDate(new Date(CommonUtils.getCurrentTimeSeconds() * 1000)));
                    sendServiceAction (App.getAppContext(), aetherIntent, AetherIntentService.AetherAction.SEND_TASK_STATUS_MSG);
                }

                // If the scan is not periodic, remove the task from EngineScheduler once response sent.
                if (ss.periodicity == IAvEngine.eScanPeriodicity.NONE)
                {
                    EngineScheduler.getInstance().removeScanById(taskId);
                }
            }
            else
            {
                // No scheduled scan was found for this id, so the scan is treated as on-demand.
                Log.i (TAG, "OnDemand scan ended. Send report");
                // OnDemand. Send the report on a separate thread.
                Thread reportSend =new Thread(new ReportSendTask());
                // The thread is started and not joined, so onReceive returns before sendReport
                // runs or completes.
                reportSend.start();
            }

            // Re-enabled for both scheduled and on-demand scans once the finish has been handled.
            ReportManagerReceiver.setEnabled(true);
        }
        else if ( intentAction.compareTo("com.syvetra.engine.EVENT_SCAN_TIMEOUT")==0)
        {
            Log.i (TAG, "Analysis timeout");

            String scanId=intent.getStringExtra("com.syvetra.engine.EVENT_PARAM_SCANID");
            taskId=extractTaskId (scanId);
            ScheduledScan ss= EngineScheduler.getInstance().getScheduledScan(taskId);
            String originalDate;
            // Unlike the finished branch, a timed-out scan with no scheduled entry sends nothing;
            // only the receiver is re-enabled.
            if (ss!=null)
            {
                if (ss.currentIterationDate!=null)
                {
                    originalDate=ss.currentIterationDate;
                    Intent aetherIntent= AetherIntentService.createIntent(App.getAppContext());

                    aetherIntent.putExtra("com.syvetra.aether.eventtaskid", taskId);
                    aetherIntent.putExtra("com.syvetra.aether.eventstate", TaskStatus.Timeout.ordinal());
                    aetherIntent.putExtra("com.syvetra.aether.eventoriginaldatetime", originalDate);
                    aetherIntent.putExtra("com.syvetra.aether.eventexecutiondatetime", TimeUtils.formatIsoDate(new Date(CommonUtils.getCurrentTimeSeconds() * 1000)));
                    sendServiceAction (App.getAppContext(), aetherIntent, AetherIntentService.AetherAction.SEND_TASK_STATUS_MSG);
                }

                // If the scan is not periodic, remove the task from EngineScheduler once response sent.
                if (ss.periodicity == IAvEngine.eScanPeriodicity.NONE)
                {
                    EngineScheduler.getInstance().removeScanById(taskId);
                }
            }

            // Mirrors the disable done on scan start, so a timed-out scan does not leave reports
            // switched off.
            ReportManagerReceiver.setEnabled(true);
        }
        else
        {
            // Unknown
            Log.i (TAG, "unknown intent " + intentAction);
        }

    } // onReceive

    /** Extract the Aether taskId from the scanId
     * @param scanId Scanner scanId
     * @return Aether taskId.
     */
    private String extractTaskId (String scanId)
    {
        int tokens;
        String taskId="";

        // StringTokenizer skips empty tokens. "|abc|x" gives "abc", while "" or "|" gives zero
        // tokens and an empty task id.
        StringTokenizer st=new StringTokenizer(scanId,"|");
        if (( tokens = st.countTokens())>=1)
        {
            taskId=st.nextToken();
        }
        else
        {
            Log.i(TAG, "invalid number of tokens in scanId " + tokens);
        }
        Log.i (TAG, "getIdFromScan " + scanId + " id " + taskId);

        return taskId;
    }

    /** Start AetherIntentService for the given action.
     * @param poContext Context
     * @param poIntent aetherIntent to set the arguments
     * @param peActionToPerform message to send.
     */
    private void sendServiceAction(Context poContext, Intent poIntent,
                                   AetherIntentService.AetherAction peActionToPerform)
    {
        Log.i (TAG, "Start service for action " + peActionToPerform.name());

        // The action is passed by ordinal under the same extra key that AetherScheduler uses for
        // its own service starts.
        poIntent.putExtra ("com.syvetra.aether.action", peActionToPerform.ordinal());

        // Start the service
        startWakefulIntent(poContext, poIntent);
    }

    /** Start AetherIntentService.
     * @param poContext Context.
     * @param poIntent aetherIntent to set
     */
    private void startWakefulIntent(Context poContext, Intent poIntent)
    {
        // Start the service
        ComponentName comp = new ComponentName(poContext.getPackageName(),
                AetherIntentService.class.getName());
        // startWakefulService holds a wake lock until the started service completes the wakeful
        // intent, and the explicit component keeps the intent inside this package.
        startWakefulService(poContext, (poIntent.setComponent(comp)));
    }

    /**
     * Non-static inner class that only wraps sendReport so it can run on the thread started for
     * on-demand scans.
     */
    private class ReportSendTask implements Runnable
    {
        @Override
        public void run()
        {
            ItemManagerFactory.getItemsManager().sendReport();
        }

    }

}
