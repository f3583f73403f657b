/*
 * Saves and restores the anti-theft photo setting around license changes and keeps the event log
 * in step. On a transition to a non-valid status it copies the current photo-alert enabled flag
 * into a separate settings store named com.syvetra.pandaav.backup. It then disables the feature,
 * inserts a type-5 event and shows the expiration notification. On a transition back to valid it
 * reapplies the saved flag, empties the backup store and deletes the type-5 records. Unlike
 * GenericLicenseActuator, none of these steps depends on white-mark flags.
 */
package com.syvetra.license;

import android.content.Context;

import com.syvetra.antitheft.PhotoAlertManager;
import com.syvetra.notifications.PandaNotifications;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaav.eventstore.EventDao;
import com.syvetra.pandaav.eventstore.EventLogProvider;
import com.syvetra.pandaav.eventstore.ScanEvent;
import com.syvetra.pandaav.eventstore.ScanEventRecord;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;

/**
 * This class takes care of all the backup/restore that need to be performed when
 * the license status changes.
 */
public class LicenseBackupActuator implements LicenseStatusListener {
    public LicenseBackupActuator() {
    }

    @Override
    public boolean onLicenseStatusChanged(LicenseStatusProvider.LicenseStatus oldStatus, LicenseStatusProvider.LicenseStatus newStatus) {
        if (oldStatus != newStatus) {
            if (newStatus != LicenseStatusProvider.LicenseStatus.LICENSE_STATUS_VALID) {
                // Store settings and notify the user
                backupLicenseSettings();
                addLicenseInvalidEvent(App.getAppContext(), newStatus);
                PandaNotifications.showLicenseExpirationNotification(App.getAppContext());
            } else {
                // License restored
                // Restore settings
                restoreLicenseSettings();
                updateLicenseEvent(App.getAppContext(), true);
            }
        }
        return false;
    }

    // Turn anti-theft off, create the backup settings and store the setting
    public void backupLicenseSettings() {
        SettingsManager mySettings = new SettingsManager(App.getAppContext());

        // The flag must be read before setConfiguration(false) below, or the backup would always
        // hold false.
        boolean antiTheftPhotoActive = PhotoAlertManager.getInstance().isConfigEnabled();
        // Turn off anti-theft photo and store settings
        mySettings = new SettingsManager(App.getAppContext(), "com.syvetra.pandaav.backup");
        mySettings.setConfigBool(PreferenceKeys.antiTheftPhotoActive, antiTheftPhotoActive);

        PhotoAlertManager.getInstance().setConfiguration(false);
    }

    // Restore backup settings and clean up
    public void restoreLicenseSettings() {
        SettingsManager mySettings = new SettingsManager(App.getAppContext());

        // restore settings and clean them
        mySettings = new SettingsManager(App.getAppContext(), "com.syvetra.pandaav.backup");
        // The default is false, so if nothing was backed up the feature stays off after the
        // license returns.
        boolean antiTheftPhotoActive = mySettings.getConfigBoolean(PreferenceKeys.antiTheftPhotoActive,false);

        PhotoAlertManager.getInstance().setConfiguration(antiTheftPhotoActive);

        // This runs only after the saved flag has been applied, because it empties the store that
        // flag was read from.
        mySettings.clearAll();
    }

    private void addLicenseInvalidEvent(Context c, LicenseStatusProvider.LicenseStatus status) {
        EventDao e = EventLogProvider.getInstance(c);

        e.insertEvent(createLicenseIssue(status));
    }

    private ScanEvent createLicenseIssue(LicenseStatusProvider.LicenseStatus status) {
        ScanEvent record = new ScanEventRecord();
        record.setType(5);
        // EXPIRED stores scan count 1, and NOT_ACTIVATED stores 2.
        record.setScanCount(status == LicenseStatusProvider.LicenseStatus.LICENSE_STATUS_EXPIRED?1:2);
        record.setScanResult(1);
        record.setTime(CommonUtils.getCurrentTimeSeconds());

        return record;
    }

    private void updateLicenseEvent(Context c, boolean isLicenseValid) {
        EventDao e = EventLogProvider.getInstance(c);

        // The same record object is reused for scan count 1 and then 2, the two values
        // createLicenseIssue can write.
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

}
