/*
 * Responds to license status transitions by adjusting scheduled scans, the event log,
 * notifications and policy checks. When the old and new status differ it first runs
 * toggleScheduledScans, then branches on whether the new status is valid. A non-valid status
 * inserts a type-5 event and shows the expiration notification, but only when the white-mark flag
 * SHOW_EXPIRED_MESSAGES is on. A valid status deletes the type-5 records under the same flag and,
 * when USE_EXTERNAL_POLICIES is on, starts a policy check on a background thread. Shared resources
 * are all reached through singletons and the application context.
 */
package com.syvetra.license;

import android.content.Context;

import com.syvetra.corporatecommons.IntegratorProvider;
import com.syvetra.engine.EngineScheduler;
import com.syvetra.notifications.PandaNotifications;
import com.syvetra.pandaav.eventstore.EventDao;
import com.syvetra.pandaav.eventstore.EventLogProvider;
import com.syvetra.pandaav.eventstore.ScanEvent;
import com.syvetra.pandaav.eventstore.ScanEventRecord;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

/**
 * Reacts to license status changes.
 */
public class GenericLicenseActuator implements LicenseStatusListener {
    public static final String TAG = "GenericLicenseActuator";

    @Override
    public boolean onLicenseStatusChanged(LicenseStatusProvider.LicenseStatus oldStatus, LicenseStatusProvider.LicenseStatus newStatus) {
        Log.d(TAG, "onLicenseStatusChanged: " +
                "\n\t_oldStatus " + oldStatus.toString() +
                "\n\t_newStatus " + newStatus.toString());
        // Repeated calls with the same status fall straight through to the return, so scans,
        // events and notifications change only on a real transition.
        if (oldStatus != newStatus) {
            toggleScheduledScans();
            WhiteMarkHelper m = WhiteMarkHelper.getInstance();
            // EXPIRED and NOT_ACTIVATED both take this branch; only VALID reaches the else.
            if (newStatus != LicenseStatusProvider.LicenseStatus.LICENSE_STATUS_VALID) {
                if (m.getBooleanValue(IdsWhiteMark.SHOW_EXPIRED_MESSAGES)) {
                    // license became invalid
                    addLicenseInvalidEvent(App.getAppContext(), newStatus);
                    PandaNotifications.showLicenseExpirationNotification(App.getAppContext());
                }
            } else {
                if (m.getBooleanValue(IdsWhiteMark.SHOW_EXPIRED_MESSAGES)) {
                    // license became valid
                    updateLicenseEvent(App.getAppContext(), true);
                }
                if (m.getBooleanValue(IdsWhiteMark.USE_EXTERNAL_POLICIES)) {
                    forceCheckPolicy();
                }
            }
        }
        return false;   // Always return false
    }


    // Check license and change the status of the Scheduled scans,
    // storing/loading them
    public static void toggleScheduledScans() {
        // When scheduled scans are available the current schedule is saved; otherwise the stored
        // schedule is loaded back.
        boolean status = EngineScheduler.checkScheduledScansAvailable();
        Log.d(TAG, "applyNewWorkingSettings. switching SCHEDULED_SCANS feature: " + status);
        if (status) {
            EngineScheduler.getInstance().saveScheduledScans(App.getAppContext());
        } else {
            EngineScheduler.getInstance().loadScheduledScans(App.getAppContext());
        }
    }

    private void addLicenseInvalidEvent(Context c, LicenseStatusProvider.LicenseStatus status) {
        Log.d(TAG, "addLicenseInvalidEvent. status:" + status);
        EventDao e = EventLogProvider.getInstance(c);

        e.insertEvent(createLicenseIssue(status));
    }

    private ScanEvent createLicenseIssue(LicenseStatusProvider.LicenseStatus status) {
        Log.d(TAG, "createLicenseIssue. status:" + status);
        ScanEvent record = new ScanEventRecord();
        record.setType(5);
        // The scan count carries the status: EXPIRED gives 1, and NOT_ACTIVATED gives 2.
        record.setScanCount(status == LicenseStatusProvider.LicenseStatus.LICENSE_STATUS_EXPIRED?1:2);
        record.setScanResult(1);
        record.setTime(CommonUtils.getCurrentTimeSeconds());

        return record;
    }

    private void updateLicenseEvent(Context c, boolean isLicenseValid) {
        Log.d(TAG, "updateLicenseEvent. fixed:" + isLicenseValid);
        EventDao e = EventLogProvider.getInstance(c);

        // One record object is reused for two deleteEvent calls, with scan count 1 and then 2,
        // which are the two scan count values createLicenseIssue can write.
        ScanEvent record = new ScanEventRecord();
        record.setType(5);
        record.setScanCount(1);
        record.setScanResult(2);
        e.deleteEvent(record);
        record.setType(5);
        record.setScanCount(2);
        record.setScanResult(2);
        e.deleteEvent(record);
    }

    // Performs a policy check if the license becomes valid
    private void forceCheckPolicy() {
        Log.d(TAG, "forceCheckPolicy");
        // The integrator check runs on its own thread, so the status listener returns without
        // waiting for it.
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                IntegratorProvider.getIntegrator().forceCheck(true);
            }
        }).start();
    }
}
