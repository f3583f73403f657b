/*
 * Builds a protection status report, sends it through ServiceBroker and keeps an MD5 of the report
 * body to skip sends when nothing has changed. checkProtection fills a StatusReport with two
 * protection entries driven by whether resident protection is active. It adds a signature-file
 * event when UpdateManager knows the sigfile date, and the catalog date when that is known. It
 * then hashes report.getBody(). The hash is saved only after a 200 reply, so a failed send is
 * retried on the next call.
 */
package com.syvetra.aether;

import com.syvetra.corporatecommons.ProtectionManager;
import com.syvetra.engine.ResidentMalwareProtectionManager;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Crypto;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.updater.UpdateManager;
import com.syvetra.utils.App;
import com.syvetra.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Date;

public class StatusManager implements ProtectionManager {
    private static final String TAG = "AetherStatusManager";

    /**
     * Returns OK after a 200 reply and UPTODATE when the hash is unchanged and no check is forced;
     * otherwise it returns ERROR. forceCheck sends the report even when the hash matches.
     */
    @Override
    public synchronized  Result checkProtection(boolean userInteraction, boolean forceCheck) {

        Result ret = Result.ERROR;
        Log.i(TAG, "sendStatus");

        SettingsManager sm = new SettingsManager(App.getAppContext());

        // First create the status to be sent
        StatusReport report = new StatusReport();

        ArrayList<ProtectionStatus> protectionList = new ArrayList<>();

        // Both entries below mirror this one flag, so the on-demand scan entry reports activated
        // and running exactly when resident protection is active.
        boolean residentProtection = ResidentMalwareProtectionManager.getInstance().isActive();

        ProtectionStatus protectionStatus = new ProtectionStatus();
        protectionStatus.protectionUnit = ProtectionModule.FileResident.getCode();
        protectionStatus.installed = true;
        protectionStatus.activated = residentProtection;
        protectionStatus.running = residentProtection;
        protectionStatus.coherence = true;

        protectionList.add(protectionStatus);

        protectionStatus = new ProtectionStatus();
        protectionStatus.protectionUnit = ProtectionModule.OnDemandScan.getCode();
        protectionStatus.installed = true;
        protectionStatus.activated = residentProtection;
        protectionStatus.running = residentProtection;
        protectionStatus.coherence = true;

        protectionList.add(protectionStatus);

        report.setProtections(protectionList);

        // Without a sigfile date no signature-file list is set, and without a catalog date no
        // catalog date is set; either difference changes the body and therefore the hash.
        Date sigFileDate = UpdateManager.getInstance(App.getAppContext()).getTechSigfileDate();

        if (sigFileDate != null) {
            ArrayList<EventInfo> statusEventList = new ArrayList<>();

            EventInfo statusEvent = new EventInfo();
            statusEvent.datetime = TimeUtils.formatIsoDate(sigFileDate);
            // The event uses this fixed type code with subtype 0 and carries the sigfile date in
            // ISO form.
            statusEvent.type = 131072;
            statusEvent.subtype = 0;

            statusEventList.add(statusEvent);

            report.setSignatureFiles(statusEventList);
        }
        Date catalogDate = UpdateManager.getInstance(App.getAppContext()).getCatalogDate();
        if (catalogDate != null) {
            report.setSignatureCatalogDate(TimeUtils.formatIsoDate(catalogDate));
        }

        // Check if has changed

        String body = report.getBody();
        Log.i(TAG, body);

        // Change detection hashes the string from report.getBody(), so only what that string
        // carries counts as a change.
        String statusHash = Crypto.CreateMD5String(body);
        Log.i(TAG, "statusHash "+ statusHash);

        // Get previous status hash and compare

        String lastHash = sm.getConfigString(PreferenceKeys.aetherStatusLastHash, "");
        Log.i(TAG, "lastHash "+ lastHash);

        // The settings default is an empty string when no hash has been stored yet.
        if ((!statusHash.equals(lastHash)) || (forceCheck)) {


            int response = ServiceBroker.getInstance(App.getAppContext()).send(report);

            if (response == 200) {
                Log.i(TAG, "status sent OK");

                // Finally if everything finished OK, save current hash
                sm.setConfigString(PreferenceKeys.aetherStatusLastHash, statusHash);

                Log.i(TAG, "saved status hash "+ statusHash);

                // Yes all data was sent to the cloud
                ret = Result.OK;
            } else {
                Log.i(TAG, "Error sending status");
            }
        }
        else {
            Log.i(TAG, "Status has not changed");
            ret = Result.UPTODATE;
        }

        return ret;
    }
}
