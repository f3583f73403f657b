/*
 * Reports device status to the Status method as a Core section plus a section for each feature
 * whose manager says it is available. getBody asks the software inventory, hardware inventory,
 * antitheft and resident protection managers in turn, and the sections of unavailable features
 * stay null so Gson leaves them out. The Security section carries the protections, signature files
 * and catalog date, which the three setters supply. parseBody decodes the reply, which holds only
 * actions, and getResult returns them.
 */
package com.syvetra.aether;

import android.os.SystemClock;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.syvetra.antitheft.AntitheftManager;
import com.syvetra.engine.ResidentMalwareProtectionManager;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * Aether service request: Status. Send the current status (last boot, features enabled, etc)
 * to the cloud server.
 */

public class StatusReport implements Request {
    private String json = null;
    Request.RequestType category = RequestType.Status;
    private StatusResponse response = null;
    /**
     * Any of these three left null is dropped from the Security section by Gson's default
     * settings.
     */
    private ArrayList<ProtectionStatus> protections = null; // Must be set before 'getBody' is called
    private ArrayList<EventInfo> signatureFiles = null;     // Must be set before 'getBody' is called
    private String signatureCatalogDate = null;          // Must be set before 'getBody' is called

    @Override
    public RequestType getType() {
        return this.category;
    }


    @Override
    public String getVerb() {
        return CommsManager.getInstance().getVerb(CommsManager.CommsMethod.Status);
    }

    @Override
    public String getUrl(boolean refreshCache) {
        // The Status method takes no placeholders, unlike the feature reports.
        return CommsManager.getInstance().buildUrl(CommsManager.CommsMethod.Status, refreshCache);
    }

    @Override
    public ArrayList<String> getQueryParams() {
        return null;
    }

    @Override
    public String getBody() {
        Gson gson = new Gson();
        StatusPayload request = new StatusPayload();

        request.deviceId = AetherUtils.getServerId();
        request.features = new StatusFeatures();
        request.features.core = new CoreFeature();
        // Core is sent as active and enabled in every report.
        request.features.core.active = true;
        request.features.core.enabled = true;
        // Boot time is the wall-clock time now minus the time since boot, so a clock at 5,000,000
        // ms with 1,000,000 ms elapsed gives 4,000,000 ms; changing the wall clock shifts this
        // value.
        request.features.core.lastBootTime = TimeUtils.formatIsoDate(new Date(System.currentTimeMillis() - SystemClock.elapsedRealtime()));

        // Active and Enabled are primitives, so once a section exists both are sent, even when
        // false.
        if (SoftwareInventoryManager.getInstance().isAvailable()) {
            request.features.softwareInventory = new SoftwareInventoryFeature();
            request.features.softwareInventory.active = SoftwareInventoryManager.getInstance().isActive();
            request.features.softwareInventory.enabled = SoftwareInventoryManager.getInstance().isEnabled();
        }
        if (HardwareInventoryManager.getInstance().isAvailable()) {
            request.features.hardwareInventory = new HardwareInventoryFeature();
            request.features.hardwareInventory.active = HardwareInventoryManager.getInstance().isActive();
            request.features.hardwareInventory.enabled = HardwareInventoryManager.getInstance().isEnabled();
        }
        if (AntitheftManager.getInstance().isAvailable()) {
            request.features.antitheft = new AntitheftFeature();
            request.features.antitheft.active = AntitheftManager.getInstance().isActive();
            request.features.antitheft.enabled = AntitheftManager.getInstance().isEnabled();
        }
        if (ResidentMalwareProtectionManager.getInstance().isAvailable()) {
            request.features.security = new SecurityFeature();
            request.features.security.active = ResidentMalwareProtectionManager.getInstance().isActive();
            request.features.security.enabled = ResidentMalwareProtectionManager.getInstance().isEnabled();
            // The product version is the app version name, the same value the registration request
            // sends.
            request.features.security.productVersion = CommonUtils.getAppVersionName(App.getAppContext());
            // Both flags are always sent as false.
            request.features.security.upgradeInProgress = false;
            request.features.security.waitingForReboot = false;
            request.features.security.protections = this.protections;
            request.features.security.signatureFiles = this.signatureFiles;
            request.features.security.signatureCatalogDate = this.signatureCatalogDate;
        }

        return gson.toJson(request);
    }

    /**
     * Returns the list with the headers that must be added to the request call
     */
    @Override
    public ArrayList<NameValuePair> getHeaders() {
        return null;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean parseBody(String response) {
        boolean success = false;

        // Non-null text counts as success even if Gson decodes it to null; malformed JSON throws
        // instead of returning false.
        if (response != null) {
            this.json = response;

            Gson gson = new Gson();
            this.response = gson.fromJson(response, StatusResponse.class);

            success = true;
        }

        return success;
    }

    @Override
    public boolean validateHeaders(Map<String, String> headers) {
        return true;
    }

    @Override
    public ActionsPayload getResult() {
        ActionsPayload answer = null;

        if (null != this.response) {
            answer = response.getActions();

        }
        return answer;
    }

// ***************
// **************** START - Mapped JSON classes ***************
// **************************************************************

    private class SoftwareInventoryFeature {
        @SerializedName("Active")
        boolean active;

        @SerializedName("Enabled")
        boolean enabled;

        /**
         * Neither inventory feature sets this in getBody, so it stays null and is left out of the
         * JSON.
         */
        @SerializedName("LastDeliveryTime")
        String lastDeliveryTime;
    }

    private class HardwareInventoryFeature {
        @SerializedName("Active")
        boolean active;

        @SerializedName("Enabled")
        boolean enabled;

        @SerializedName("LastDeliveryTime")
        String lastDeliveryTime;
    }

    private class AntitheftFeature {
        @SerializedName("Active")
        boolean active;

        @SerializedName("Enabled")
        boolean enabled;
    }

    private class SecurityFeature {
        @SerializedName("Enabled")
        boolean enabled;

        @SerializedName("Active")
        boolean active;

        @SerializedName("UpgradeInProgress")
        boolean upgradeInProgress;

        @SerializedName("ProductVersion")
        String productVersion;


        @SerializedName("WaitingForReboot")
        boolean waitingForReboot;

        @SerializedName("Protections")
        ArrayList<ProtectionStatus> protections;

        @SerializedName("SignatureFiles")
        ArrayList<EventInfo> signatureFiles;

        @SerializedName("SignatureCatalogDate")
        String signatureCatalogDate;       // The date of the master catalog file
    }

    private class CoreFeature {
        @SerializedName("Active")
        boolean active;

        @SerializedName("Enabled")
        boolean enabled;

        @SerializedName("LastBootTime")
        String lastBootTime;
    }

    /**
     * Core is set in every report; the other four are set only when their manager reports
     * availability.
     */
    private class StatusFeatures {

        @SerializedName("Core")
        CoreFeature core;

        @SerializedName("Security")
        SecurityFeature security;

        @SerializedName("Antitheft")
        AntitheftFeature antitheft;

        @SerializedName("SoftwareInventory")
        SoftwareInventoryFeature softwareInventory;

        @SerializedName("HardwareInventory")
        HardwareInventoryFeature hardwareInventory;

    }

    private class StatusPayload {
        @SerializedName("DeviceId")
        String  deviceId;

        @SerializedName("Features")
        StatusFeatures features;
    }

    /**
     * Only the actions inherited from ActionsHolder are read from the reply.
     */
    public class StatusResponse extends ActionsHolder {
        // Nothing else
    }

// **************

    public StatusResponse getResponse() {
        return this.response;
    }

// *******

    public void setProtections(ArrayList<ProtectionStatus> protections) {
        // These three values are read only inside the Security branch of getBody, so they have no
        // effect when resident protection is unavailable.
        this.protections = protections;
    }

    public void setSignatureFiles(ArrayList<EventInfo> signatureFiles) {
        this.signatureFiles = signatureFiles;
    }

    public void setSignatureCatalogDate(String signatureCatalogDate) {
        this.signatureCatalogDate = signatureCatalogDate;
    }
}
