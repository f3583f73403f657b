/*
 * Receives event-log database update broadcasts and, for event type 2, hands reporting to the
 * items manager on a new thread. An ADD sends a report; an UPDATE with affected row ids first
 * records those rows and then sends one. A static flag, set through setEnabled, turns sending off
 * for every instance.
 */
package com.syvetra.corporatecommons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaav.eventstore.EventDao;

import java.util.ArrayList;

/**
 * BroadcastReceiver for reporting database events
 */
public class ReportManagerReceiver extends BroadcastReceiver {


    private static final String TAG = "ReportManagerReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        // A null intent or a null action is ignored without logging a warning.
        if (intent != null) {
            String action = intent.getAction();

            Log.i(TAG, "onReceive ENTER with " + action);

            if (action != null) {

                if ("com.syvetra.pandaav.eventlog.DATABASE_UPDATED".compareTo(action)
                        == 0) {
                    Log.i(TAG, "Database updated");

                    EventDao.EventAction eventAction = (EventDao.EventAction) intent
                            .getSerializableExtra(
                                    "com.syvetra.pandaav.eventlog.DATABASE_UPDATED_ACTION_EXTRA");

                    // A missing type extra reads as 0, which matches neither branch, so the event
                    // is ignored.
                    int eventType = intent.getIntExtra(
                            "com.syvetra.pandaav.eventlog.DATABASE_UPDATED_EVENT_TYPE_EXTRA",
                            0);

                    if (eventAction != null) {
                        // Any other action, or type 2 with an action other than ADD or UPDATE,
                        // falls through and does nothing.
                        if (eventAction.equals(EventDao.EventAction.ADD) &&
                                eventType == 2) {
                            reportDatabaseUpdate();
                        } else if (eventAction.equals(EventDao.EventAction.UPDATE) &&
                                eventType == 2) {

                            ArrayList<Long> affectedRows = (ArrayList<Long>)
                                    intent.getSerializableExtra(
                                            "com.syvetra.pandaav.eventlog.DATABASE_AFFECTED_THREAT_ROWS");

                            // A missing or empty row list starts no thread and sends nothing.
                            if (affectedRows != null &&
                                    affectedRows.size() > 0) {

                                reportAffectedRows(affectedRows);
                            }
                        }
                    }
                } else {
                    Log.w(TAG, "Unknown intent " + action);
                }
            }
        }
    }

    /**
     * Starts a new thread per event. addUpdatedEvents runs even while reporting is disabled; only
     * sendReport is gated.
     */
    public void reportAffectedRows(ArrayList<Long> rows) {

        new Thread(new AffectedRowsTask(rows)).start();

    }

    public void reportDatabaseUpdate() {

        // Checked on the receiving thread before the thread starts; ReportEventsTask does not
        // check it again.
        if (enabled) {
            new Thread(new ReportEventsTask()).start();
        }
    }

    /**
     * Static, so one setEnabled call affects every receiver instance.
     */
    private static boolean enabled = true;


    private class AffectedRowsTask implements Runnable {
        ArrayList<Long> rows;

        public AffectedRowsTask(ArrayList<Long> ids) {
            rows = ids;
        }

        @Override
        public void run() {

            ItemManagerFactory.getItemsManager().addUpdatedEvents(rows);

            // Checked again here, on the worker thread, after the rows have been recorded.
            if (enabled) {
                ItemManagerFactory.getItemsManager().sendReport();
            }

        }
    }

    private class ReportEventsTask implements Runnable {
        public ReportEventsTask() {

        }

        @Override
        public void run() {

            ItemManagerFactory.getItemsManager().sendReport();

        }
    }


    /**
     * Affects reports started after the call; the affected rows are still recorded while sending
     * is off.
     */
    public static void setEnabled(boolean enable) {
        enabled = enable;
    }
}
