/*
 * IntentService worker that handles one requested action per intent on its background thread. The
 * action arrives as an Action ordinal under ACTION_EXTRA_KEY, and the service dispatches it to the
 * policy, license, status, event or report manager. For scheduler actions it notes whether the
 * send succeeded, and on success it persists the ScheduleData carried in the intent, which
 * advances that schedule's lastSent. It then releases the wake lock the same way the intent's
 * sender acquired it: through WakeLockManager for notifications, PCOPScheduler for scheduled
 * sends, and PCOPAnalysisManager for events.
 */
package com.syvetra.pcop;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.syvetra.corporatecommons.ProtectionManager;
import com.syvetra.corporatecommons.UpdateHandler;
import com.syvetra.license.LicenseUtils;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.App;
import com.syvetra.utils.WakeLockManager;

public class PCOPIntentService extends IntentService {
    private static final String TAG = "PCOPIntentService";

    public static final String ACTION_EXTRA_KEY = "com.syvetra.pcop.action";
    public static final String NEW_SCHEDULE_DATA_EXTRA_KEY = "com.syvetra.pcop.newscheduledata";
    public static final String EVENT_TYPE_EXTRA_KEY = "com.syvetra.pcop.eventtype";
    public static final String EVENT_DATETIME_EXTRA_KEY = "com.syvetra.pcop.eventdatetime";
    public static final String EVENT_STATE_EXTRA_KEY = "com.syvetra.pcop.eventstate";
    public static final String EVENT_TASKID_EXTRA_KEY = "com.syvetra.pcop.eventtaskid";

    /**
     * Constants are sent as ordinals through intent extras, so their order is part of the contract
     * with PCOPScheduler and other senders. Reordering them changes what already-built intents
     * mean.
     */
    public static enum Action {
        UNKNOWN,
        NEW_NOTIFICATION,
        SEND_CHECK_POLICY_MSG,
        SEND_VALIDATION_MSG,
        SEND_STATUS_MSG,
        SEND_EVENT_MSG,
        SEND_REPORT_MSG
    }

    public PCOPIntentService() {
        super("PCOPIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // A missing extra yields 0, which maps to UNKNOWN and only logs.
            final int actionval = intent.getIntExtra(ACTION_EXTRA_KEY, 0);
            final Action action = Action.values()[actionval];
            ScheduleData newscheduledata = intent.getParcelableExtra(NEW_SCHEDULE_DATA_EXTRA_KEY);
            // Stays false for NEW_NOTIFICATION, SEND_EVENT_MSG, UNKNOWN and any thrown exception,
            // so only a successful scheduled send can update a schedule.
            boolean bresult = false;

            try {
                if (action == Action.NEW_NOTIFICATION) {
                    Log.i(TAG, "Received New Notification intent");
                    // With an expired license, no policy check or status is sent, but the wake
                    // lock release below still runs because it sits outside the try.
                    if (LicenseUtils.getInstance().isExpired(App.getContext())) {
                        Log.i(TAG, "License is expired, ignore notification");
                    }
                    else if (PolicyManager.getInstance(App.getContext()).checkPoliciesNow() == UpdateHandler.UpdateResult.OK) {
                        StatusManager sm = StatusManager.getInstance(App.getContext());
                        sm.sendStatus(false, false);
                    }
                } else if (action == Action.SEND_CHECK_POLICY_MSG) {
                    Log.i(TAG, "Received send check policy msg intent");
                    PolicyManager pm = PolicyManager.getInstance(App.getContext());
                    // Any policy result other than ERROR counts as success for the schedule
                    // update.
                    bresult = !pm.checkPoliciesWithIntegration(false).equals(UpdateHandler.UpdateResult.ERROR);
                } else if (action == Action.SEND_VALIDATION_MSG) {
                    Log.i(TAG, "Received send validation msg intent");
                    PcopLicenseManager lm = PcopLicenseManager.getInstance(App.getContext());
                    bresult = lm.checkLicense(false);
                } else if (action == Action.SEND_STATUS_MSG) {
                    Log.i(TAG, "Received send status msg intent");
                    StatusManager sm = StatusManager.getInstance(App.getContext());
                    bresult = sm.sendStatus(false, false) != ProtectionManager.Result.ERROR;
                } else if (action == Action.SEND_EVENT_MSG) {
                    Log.i(TAG, "Received send event msg intent");
                    // The event type and scan state also arrive as ordinals and default to the
                    // first constant of each enum when absent.
                    PcopEventManager.EventType kind = PcopEventManager.EventType.values()[intent.getIntExtra(EVENT_TYPE_EXTRA_KEY, 0)];
                    String datetime = intent.getStringExtra(EVENT_DATETIME_EXTRA_KEY);
                    PcopEventManager.ScanState state = PcopEventManager.ScanState.values()[intent.getIntExtra(EVENT_STATE_EXTRA_KEY, 0)];
                    int taskid = intent.getIntExtra(EVENT_TASKID_EXTRA_KEY, 0);
                    Bundle msgargs = new Bundle();
                    // The scan state goes into the Bundle as its ordinal, alongside the datetime
                    // string and task id, under the keys sendEvent reads.
                    msgargs.putInt("scanstate", state.ordinal());
                    msgargs.putString("scandatetime", datetime);
                    msgargs.putInt("taskid", taskid);
                    PcopEventManager em = PcopEventManager.getInstance(App.getContext());
                    em.sendEvent(kind, msgargs);
                    // The last sent datetime is not updated for event messages.
                    // Send all pending events if this event is the end event
                    if (state == PcopEventManager.ScanState.ENDED ||
                            state == PcopEventManager.ScanState.ENDED_WITH_ERRORS) {
                        // The report send's result is ignored here, and bresult stays false for
                        // event messages.
                        ReportManager.getInstance(App.getContext()).sendReport();
                    }
                } else if (action == Action.SEND_REPORT_MSG) {
                    Log.i(TAG, "Received send report msg intent");
                    ReportManager rm = ReportManager.getInstance(App.getContext());
                    bresult = rm.sendReport();
                } else {
                    Log.i(TAG, "Unknown intent " + action);
                }
            } catch (Exception e) {
                // Exceptions are logged and swallowed, so the schedule check and the wake lock
                // release that follow always run.
                Log.exception(e);
            }

            // The new schedule is stored only when the intent carried one and the send succeeded.
            // A failed send leaves lastSent unchanged, so the next scheduler check finds the
            // interval still passed and starts that action again.
            if( newscheduledata != null && bresult == true )
            {
                Log.i(TAG, "Need update schedule "+newscheduledata.name+" interval "+newscheduledata.intervalMinutes+" lastsent "+newscheduledata.lastSent);
                ScheduleFileManager.getInstance(App.getContext()).setSchedule(newscheduledata.name, newscheduledata.intervalMinutes, newscheduledata.lastSent);
            }

            // The release must match how the intent was started. Scheduled actions came through
            // PCOPScheduler.startWakefulService, and events came through PCOPAnalysisManager.
            if (action == Action.NEW_NOTIFICATION) {
                WakeLockManager.getInstance(App.getContext()).releaseWakeLock();
            } else if (action == Action.SEND_CHECK_POLICY_MSG ||
                    action == Action.SEND_VALIDATION_MSG ||
                    action == Action.SEND_STATUS_MSG ||
                    action == Action.SEND_REPORT_MSG) {
                PCOPScheduler.completeWakefulIntent(intent);
            } else if (action == Action.SEND_EVENT_MSG) {
                PCOPAnalysisManager.completeWakefulIntent(intent);
            }

            Log.i(TAG, "wakelock released");
        }
    }

    /**
     * Returns an explicit intent with no extras. Callers must add ACTION_EXTRA_KEY, otherwise the
     * service treats the intent as UNKNOWN.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, PCOPIntentService.class);
    }


}
