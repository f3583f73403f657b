/*
 * Builds the device registration request and reads back the server's reply. Each getBody call
 * creates a RegistrationRequest whose five sections gather machine, OS, hardware, agent and
 * deployment data from the device and settings at that moment, and Gson turns it into JSON. The
 * reason passed to setRegisterReason decides, in both getVerb and getUrl, whether the Devices or
 * the DevicesUpdate method is used, so it must be set before either is called. parseBody decodes
 * the reply into a RegistrationResponse, which getResult and getResponse then expose.
 */
package com.syvetra.aether;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.syvetra.corporatecommons.ConfigStore;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.SystemInfo;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * Aether service request: Device/Register
 */

public class DeviceRegistration implements Request {
    /**
     * Keeps the last non-null reply text handed to parseBody.
     */
    private String json = null;
    Request.RequestType category = RequestType.Device;
    /**
     * Stays null until parseBody receives non-null text, so getResult and getResponse return null
     * before that.
     */
    private RegistrationResponse response = null;

// *************** Start - Enums */

    public enum Language
    {
        LocaleEs(0),            // Spanish
        LocaleEn(1);            // English

        /**
         * This is the number sent in AgentInfo's Language field; toLocaleId returns it rather than
         * the ordinal, though the two match here.
         */
        private int value = 0;
        Language(int value) {
            this.value = value;
        }
        public int getValue() {
            return this.value;
        }
    }

    /**
     * Only Upgrade, PuidChanged and DataChanged reach the server, as their ordinal (1, 2 and 3) in
     * the reason query parameter, so inserting or reordering values changes what is sent.
     */
    public enum RegisterReason
        /**
         * Reason why the device is being registered
         */
    {
        eRegisterReason_Unknown,            // Reason not set
        eRegisterReason_Upgrade,
        eRegisterReason_PuidChanged,
        eRegisterReason_DataChanged
    }

// *************** End- Enums */

    @Override
    public boolean isReady() {
        // Returns false, whereas the report requests in this package return true.
        return false;
    }

    /**
     * Maps a locale tag to a Language value by prefix. "es..." or "ES..." gives 0, and anything
     * else gives 1, including "Es..." or "fr-FR". A null tag throws.
     */
    private int toLocaleId(String locale) {
        int retval = Language.LocaleEn.getValue();

        if (locale.startsWith("es") || locale.startsWith("ES")) {
            retval = Language.LocaleEs.getValue();
        }
        else {
            retval = Language.LocaleEn.getValue();
        }

        return retval;
    }

    @Override
    public RequestType getType() {
        return this.category;
    }

    @Override
    public String getBody() {
        // Because a new RegistrationRequest is made per call, two getBody calls can give different
        // JSON, and each call may write the channel through MachineInfo.
        Gson gson = new Gson();
        RegistrationRequest request = new RegistrationRequest();

        return gson.toJson(request);
    }

    /**
     * Starts as Unknown, so without setRegisterReason the request is a first registration with no
     * reason parameter.
     */
    private RegisterReason registerReason = RegisterReason.eRegisterReason_Unknown;

    @Override
    public String getVerb() {
        String path = null;

        // An unknown reason means a first registration on the Devices method. Every other reason
        // goes to DevicesUpdate, and getUrl makes the same split.
        if (this.registerReason == RegisterReason.eRegisterReason_Unknown) {
            path = CommsManager.getInstance().getVerb(CommsManager.CommsMethod.Devices);
        }
        else {
            path = CommsManager.getInstance().getVerb(CommsManager.CommsMethod.DevicesUpdate);
        }

        return path;
    }

    @Override
    public String getUrl(boolean refreshCache) {
        String url = null;

        // Example: DataChanged has ordinal 3, so the DevicesUpdate URL gets reason=3 through
        // appendQuery; Unknown takes the else branch and adds no parameter.
        if (this.registerReason != RegisterReason.eRegisterReason_Unknown) {
            url = CommsManager.getInstance().buildUrl(CommsManager.CommsMethod.DevicesUpdate, refreshCache);
            Map<String, String> params = new HashMap<String, String>();
            params.put("reason", String.valueOf(this.registerReason.ordinal()));
            url = CommsManager.getInstance().appendQuery(url, params);
        } else {
            url = CommsManager.getInstance().buildUrl(CommsManager.CommsMethod.Devices, refreshCache);
        }

        return url;
    }
    @Override
    public ArrayList<String> getQueryParams() {
        return null;
    }

    /**
     * Returns the list with the headers that must be added to the request call
     */
    @Override
    public ArrayList<NameValuePair> getHeaders() {
        return null;
    }

    @Override
    public boolean parseBody(String response) {
        // Any non-null text counts as success, even when Gson decodes it to null, in which case
        // getResult still returns null; malformed JSON makes Gson throw instead of returning
        // false.
        boolean success = false;

        if (response != null) {
            this.json = response;

            Gson gson = new Gson();
            this.response = gson.fromJson(response, RegistrationResponse.class);

            success = true;
        }

        return success;
    }

    @Override
    public boolean validateHeaders(Map<String, String> headers) {
        // Accepts any headers, a null map included, since the map is never read.
        return true;
    }

    @Override
    public ActionsPayload getResult() {
        ActionsPayload answer = null;

        // Null until parseBody has stored a decoded response; after that, the actions decoded with
        // it.
        if (null != this.response) {
            answer = response.getActions();

        }
        return answer;
    }

// ***************
// **************** START - Mapped JSON classes ***************
// **************************************************************

    private class CustomGroupInfo {
        /**
         * Read on each construction, with "" as the fallback passed to the settings lookup.
         */
        @SerializedName("CustomGroupId")
        String customGroupId = null;

        public CustomGroupInfo() {

            // A new SettingsManager is made every time the body is built.
            SettingsManager settings = new SettingsManager(App.getAppContext());
            customGroupId = settings.getConfigString(PreferenceKeys.aetherGroupId, "");
        }

    }

    private class AgentInfo {
        @SerializedName("Version")
        String version = null;

        @SerializedName("Language")
        int language = Language.LocaleEn.getValue();

        /**
         * Non-static so it can call the outer class's toLocaleId.
         */
        public AgentInfo() {

            version = CommonUtils.getAppVersionName(App.getAppContext());
            // For example "es-ES" gives 0 and "en-US" gives 1.
            language = toLocaleId(SystemInfo.getLocaleTag());
        }
    }

    private class HardwareInfo {
        /**
         * Total device RAM in bytes; 0 is sent when the API level check fails.
         */
        @SerializedName("Ram")
        long ramBytes;

        @SerializedName("Portable")
        boolean portable;

        public HardwareInfo() {

            ramBytes = 0;

            if (android.os.Build.VERSION.SDK_INT >= 16) {
                //
                // We get the memory info only if supported. API level 16+ for MemoryInfo.totalMem
                //
                ActivityManager currentActivityManager = (ActivityManager) App.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                currentActivityManager.getMemoryInfo(mi);
                // totalMem is the memory the system reports as accessible to the kernel, in bytes.
                ramBytes = mi.totalMem;
            }

            // Always sent as true.
            portable = true;
        }
    }

    private class OsInfo {
        /**
         * Sent as 800 in every request; nothing here changes it.
         */
        @SerializedName("Id")
        int id = 800;

        @SerializedName("Name")
        String name = null;

        @SerializedName("Version")
        String version = null;

        @SerializedName("Server")
        boolean server;

        @SerializedName("IsoLocale")
        String isoLocale = null;

        public OsInfo() {
            // The release string is sent as is, while isoLocale keeps the full locale tag that
            // AgentInfo reduces to 0 or 1.
            this.version = android.os.Build.VERSION.RELEASE;
            this.name = SystemInfo.getBuildVersionName();
            this.server = false;
            this.isoLocale = SystemInfo.getLocaleTag();
        }

    }

    private class MachineInfo {
        /**
         * Sent as 4 in every request.
         */
        @SerializedName("PlatformId")
        int platformId = 4;

        @SerializedName("HostName")
        String hostName = null;

        @SerializedName("Uuid")
        String uuid = null;

        @SerializedName("Virtual")
        boolean virtual = false;

        public MachineInfo() {

            String channel = ConfigStore.getChannel();

            // The channel becomes the host name only when the white-mark flag is on and the
            // channel is non-empty; otherwise the device model is used and also written back as
            // the channel, so a later registration with the flag on reports the model as well.
            if (WhiteMarkHelper.getInstance().getBooleanValue(IdsWhiteMark.HAS_STEP_ENTER_ALIAS) && channel!= null && channel.length() != 0) {
                hostName = ConfigStore.getChannel();
            }
            else {
                hostName = Build.MODEL;
                ConfigStore.setChannel(hostName);
            }

            // Uuid is the Android ID read through CommonUtils.
            uuid = CommonUtils.getAndroidId(App.getAppContext());
        }

    }

    private class RegistrationRequest {

        @SerializedName("MachineInfo")
        MachineInfo machineInfo = null;

        @SerializedName("OsInfo")
        OsInfo osInfo = null;

        @SerializedName("HardwareInfo")
        HardwareInfo hardwareInfo = null;

        @SerializedName("AgentInfo")
        AgentInfo agentInfo = null;

        @SerializedName("DeploymentInfo")
        CustomGroupInfo deploymentInfo = null;

        /**
         * All five sections are filled at construction, so every getBody call reports the device
         * state at that moment.
         */
        public RegistrationRequest() {

            machineInfo = new MachineInfo();
            osInfo = new OsInfo();
            hardwareInfo = new HardwareInfo();
            agentInfo = new AgentInfo();
            deploymentInfo = new CustomGroupInfo();
        }
    }

    /**
     * Public so callers of getResponse can read the device id; deviceId stays null when the reply
     * has no DeviceId key.
     */
    public class RegistrationResponse extends ActionsHolder {
        @SerializedName("DeviceId")
        public String deviceId;

        public String getDeviceId() {
            return deviceId;
        }
    }

// **************

    public RegistrationResponse getResponse() {
        return this.response;
    }

    public void setRegisterReason(RegisterReason reason) {
        // Must be called before getVerb and getUrl, which both read this field; a null reason
        // sends getVerb to DevicesUpdate and makes getUrl throw when it calls ordinal().
        this.registerReason = reason;
    }
}
