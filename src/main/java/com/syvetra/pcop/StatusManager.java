/*
 * Reports device protection state to the server. checkProtection builds a StatusMessage, sends it
 * through ServiceBroker.sendStateInfo and maps the boolean outcome to OK or ERROR. The message
 * carries the update catalog and signature dates, anti-theft data when that feature is active, and
 * two PolicyFlags records. The first record comes from fixed values plus the resident protection
 * state; the second comes from anti-theft and device-admin state.
 */
package com.syvetra.pcop;

import android.content.Context;

import com.syvetra.antitheft.DeviceAdminManager;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;

import java.util.ArrayList;
import java.util.Date;

public class StatusManager implements com.syvetra.corporatecommons.ProtectionManager {

    public static final String TAG = "PCOPStatusManager";

    private static StatusManager instance = null;

    private StatusManager() {

    }

    public static synchronized StatusManager getInstance(Context context) {
        if (instance == null) {
            instance = new StatusManager();
        }

        return instance;
    }

    @Override
    public synchronized Result checkProtection(boolean first, boolean checkOnly) {
        Result rv = Result.ERROR;

        // build status message
        StatusMessage msgStatus = buildIntegrationMessage();
        if (!ServiceBroker.getInstance(App.getAppContext()).sendStateInfo(first, msgStatus)) {
            com.syvetra.pandaavapi.utils.Log.e(TAG, "sendStatusIntegration: Error at status step");
            rv = Result.ERROR;
        } else {
            rv = Result.OK;
            com.syvetra.pandaavapi.utils.Log.d(TAG, "sendStatusIntegration: Status sent ok");
        }

        return rv;
    }

    private StatusMessage buildIntegrationMessage() {

        StatusMessage message = new StatusMessage();

        final com.syvetra.updater.UpdateManager updManager =
                com.syvetra.updater.UpdateManager.getInstance(App.getAppContext());
        SettingsManager settingsManager = new SettingsManager(App.getAppContext());

        boolean isOperationCenterEnabled = com.syvetra.engine.ResidentMalwareProtectionManager.getInstance().isEnabled();

        Date catalogDate = updManager.getCatalogDate();
        message.setPavSigDate(catalogDate);
        Date sigRealDate = updManager.getTechSigfileDate();
        message.setPavSigRealDate(sigRealDate);

        // The private hash is sent only when the active flag is set; the flag defaults to false
        // when the setting is missing.
        boolean isAntiTheftActive = settingsManager.getConfigBoolean(PreferenceKeys.antiTheftPmActive,false);
        if (isAntiTheftActive) {
            message.setPrivateHash(settingsManager.getConfigString(PreferenceKeys.antiTheftPmData, null));
        }

        ArrayList<PolicyFlags> policyStatuses = new ArrayList<>();

        // Scan level, action mode, enabled, silent and timeout are fixed here; only autoRepair and
        // notify follow whether resident protection is enabled.
        PolicyFlags pavStatus1 = new PolicyFlags();
        pavStatus1.scanLevel = 2;
        pavStatus1.actionMode = 1;
        pavStatus1.enabled = true;
        pavStatus1.autoRepair = isOperationCenterEnabled;
        pavStatus1.notify = isOperationCenterEnabled;
        pavStatus1.silent = true;
        pavStatus1.timeout = 0;
        policyStatuses.add(pavStatus1);

        policyStatuses.add(buildStatusItem());

        message.setAvStatuses(policyStatuses);

        return message;
    }

    /**
     * autoRepair mirrors whether anti-theft is enabled. notify is true only when device admin is
     * active and, if location reporting is allowed (which defaults to true), a location provider
     * is enabled.
     */
    private PolicyFlags buildStatusItem() {

        PolicyFlags rv = new PolicyFlags();
        SettingsManager settingsManager = new SettingsManager(App.getAppContext());

        rv.scanLevel = 65536;

        rv.actionMode = 128;
        rv.enabled = true;
        rv.autoRepair = com.syvetra.antitheft.AntitheftManager.getInstance().isEnabled();
        if (rv.autoRepair) {
            if (settingsManager.getConfigBoolean(com.syvetra.pandaav.PreferenceKeys.antiTheftReportLocationAllowed,true)) {
                com.syvetra.antitheft.DeviceLocationManager locationManager = new com.syvetra.antitheft.DeviceLocationManager();
                // The single & evaluates both sides, so the location provider check runs even when
                // device admin is inactive.
                rv.notify = DeviceAdminManager.isAdminActive() & locationManager.isLocationProviderEnabled();
            }
            else {
                rv.notify = DeviceAdminManager.isAdminActive();
            }
        }
        else {
            rv.notify = false;
        }

        // ^ binds tighter than ?:, so silent is true exactly when autoRepair and notify are equal.
        // With anti-theft off, both are false and silent is true; with autoRepair true and notify
        // false, silent is false.
        rv.silent = rv.autoRepair ^ rv.notify ? false : true;
        rv.timeout = 0;
        return rv;
    }
}
