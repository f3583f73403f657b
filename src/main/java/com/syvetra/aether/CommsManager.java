package com.syvetra.aether;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.syvetra.aether.licensing.ContentValue;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.ProductInfoUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * Singleton holding flat dotted settings keys loaded from Commsdata.json, plus a per-method
 * endpoint view rebuilt from them.
 */
public class CommsManager {
    /**
     * Known comms methods
     */
    public enum CommsMethod
    {
        Defaults ("Communications.Defaults"),    // Default comms settings
        Access("Communications.Method_RegisterAccess"),  // Access comms method settings
        Bind("Communications.Method_Bind"),// Bind device
        Devices("Communications.Method_Register"),  // Alta y baja de dispositivos comms method settings
        DevicesUpdate("Communications.Method_RegisterUpdate"),  // Alta y baja de dispositivos comms method settings
        DevicesGet("Communications.Method_CheckRegister"),
        FeatureSendData("Communications.Method_Feature_SendData"), // Send feature data comms method settings
        Status("Communications.Method_Status"),//Send device status
        FeatureStatus("Communications.Method_Feature_Status"), // Send feature status comms method settings
        Update("Communications.Method_Update"),  // Update comms method settings
        ConfigLic("Communications.Method_Config"), // Config comms method settings (licensing)
        Task("Communications.Method_Task"), // Tasks
        FeatureSendEvent("Communications.Method_Feature_SendEvent"),

        Action("Communications.Method_Action");
        /**
         * Setting keys are this prefix plus a suffix, e.g. Update with ".Verb" gives
         * "Communications.Method_Update.Verb".
         */
        private String keyPrefix;

        CommsMethod(String keyPrefix) {
            this.keyPrefix = keyPrefix;
        }

        public String getVerbKey() {
            return keyPrefix + ".Verb";
        }

        public String getPathKey() {
            return keyPrefix + ".Path";
        }

        public String getSchemeKey() {
            return keyPrefix + ".Scheme";
        }

        public String getHostnameKey() {
            return keyPrefix + ".Hostname";
        }

        public String getPathPrefixKey() {
            return keyPrefix + ".PathPrefix";
        }

        public String getUserAgentKey() {
            return keyPrefix + ".User-Agent";
        }

        public String getContentTypeKey() {
            return keyPrefix + ".Content-Type";
        }
    }

    public static final String API_VERSION = "2";

    public static final String SCHEME_KEY = "Communications.Defaults.Scheme";
    public static final String HOSTNAME_KEY = "Communications.Defaults.Hostname";
    public static final String PATH_PREFIX_KEY = "Communications.Defaults.PathPrefix";

    private static final String LOG_TAG = "AetherCommsManager";

    private static final String DATA_FILE = "Commsdata.json";

    private static final String PATH_PREFIX_PLACEHOLDER = "%Communications.Defaults.PathPrefix%";
    private static final String SITE_ID_PLACEHOLDER = "%Register.Register.SiteId%";
    private static final String DEVICE_ID_PLACEHOLDER = "%Register.Register.DeviceId%";
    private static final String FEATURE_ID_PLACEHOLDER = "{featureId}";
    private static final String STREAM_ID_PLACEHOLDER = "{streamId}";
    private static final String KNOWLEDGE_ID_PLACEHOLDER = "{knowledgeID}";

    private static final String PRODUCT_NAME_PLACEHOLDER = "%Register.Agent.ProductName%";
    private static final String VERSION_PLACEHOLDER = "%Register.Agent.Version%";
    private static final String PRODUCT_ID_PLACEHOLDER = "%Register.Agent.ProductId%";

    // Singleton instance variable
    private static CommsManager instance = null;

    // Settings
    private Map<String, String> settings = null;
    private Map<CommsMethod, EndpointSettings> endpoints = null;

    private CommsManager() {
        // Initialize settings in memory
        initialize();
    }

    /**
     * Synchronized, so concurrent first calls create a single instance. The settings file is read
     * inside this lock.
     */
    public static synchronized CommsManager getInstance() {
        if (instance == null) {
            instance = new CommsManager();
        }
        return instance;
    }

    /**
     * If loading throws, this returns false and settings and endpoints stay null.
     */
    private boolean initialize() {
        boolean ret = false;
        try {
            settings = loadSettingsFromFile();
            endpoints = buildEndpointMap(settings);
            ret = true;
        } catch (Exception e) {
            Log.exception(e);
        }
        return ret;
    }

    /**
     * Entries overwrite keys with the same name. Endpoints are rebuilt before the save, so lookups
     * see the new values even when the write only logs an error.
     */
    public synchronized boolean updateSettings(ArrayList<ContentValue> entries) {
        for (ContentValue entry: entries) {
            settings.put(entry.name, entry.value);
        }
        endpoints = buildEndpointMap(settings);
        saveSettingsToFile(settings);
        return true;
    }

    public static String getRegisterSetting(boolean epoch) {

        SettingsManager sMngr = new SettingsManager(App.getAppContext());

        // epoch selects the initial site data instead of the current one; null when the selected
        // value is unset.
        return (epoch ? sMngr.getConfigString(PreferenceKeys.aetherSiteInitData, null) : sMngr.getConfigString(PreferenceKeys.aetherSiteData, null));
    }

    public static String getDeviceSetting(boolean epoch) {

        SettingsManager sMngr = new SettingsManager(App.getAppContext());
        // In epoch mode the result is the init secret, a dash, then the auth key, e.g. "s" and "k"
        // give "s-k". A missing secret gives "-k".
        return (epoch ? sMngr.getConfigString(PreferenceKeys.aetherSiteInitSec, "") + "-" + AetherUtils.getAuthKey() : sMngr.getConfigString(PreferenceKeys.aetherSiteSec, ""));
    }

    private synchronized String readDataFile() {

        String ret = null;

        // Null when the file is missing or unreadable; loadSettingsFromFile treats both cases
        // alike.
        if (CommonUtils.isRegularFile(AetherUtils.getDirPath(DATA_FILE))) {
            try {
                ret = FileUtils.readFileToString(new File(AetherUtils.getDirPath(DATA_FILE)), "UTF-8");
            } catch (Exception e) {
                Log.i(LOG_TAG, "Error loading comms data file");
                Log.exception(e);
            }
        }

        return ret;
    }

    private synchronized Map<String,String> loadSettingsFromFile() {
        Log.i(LOG_TAG, "loadFromFile -> ENTER");
        Map<String,String> result = null;

        // Read configuration data
        String data = readDataFile();

        // Parse json content
        if (data != null && data.length() > 0) {
            Log.i(LOG_TAG, "loadFromFile -> File exists, get object from file");

            try {
                // Parsed as a raw Map, so each value is whatever Gson produces for its JSON type,
                // e.g. a number becomes a Double. The JSON literal null yields null.
                result = new Gson().fromJson(data, Map.class);
            }
            catch (Exception e) {
                Log.i(LOG_TAG, "loadFromFile -> Error parsing json file. Create new empty object and save to file. Exception: "+ e.toString());

                // Means data or file has errors. Initialize object with defaults
                result = new HashMap<String,String>();
                // A corrupt file is replaced on disk with the defaults.
                writeDefaultSettings(result);
                // Save default map to file, overwriting the corrupted file
                saveSettingsToFile(result);
            }
        }

        // Make sure we return a valid object
        if(result == null){
            // A missing or empty file gets defaults in memory only; the file is first written by
            // updateSettings.
            result = new HashMap<String,String>();
            writeDefaultSettings(result);
            Log.i(LOG_TAG, "loadFromFile -> File does NOT exist, create empty object");
        }

        return result;
    }

    private synchronized void saveSettingsToFile(Map<String, String> settings) {
        Log.i(LOG_TAG, "saveToFile -> ENTER");

        String jsonOutput = new Gson().toJson(settings);

        try {
            // Overwrites the whole file. IO errors are only logged.
            FileUtils.writeStringToFile(new File(AetherUtils.getDirPath(DATA_FILE)), jsonOutput, "UTF-8");

        } catch (IOException e) {

            Log.exception(e);
        }
    }

    /**
     * Only Defaults, RegisterAccess, Register, Config and Bind get values here. Other methods need
     * settings supplied through updateSettings.
     */
    private void writeDefaultSettings(Map<String, String> result) {
        result.put("Communications.Defaults.Scheme", "https");
        result.put("Communications.Defaults.Hostname", "endpointws.vendor.example");
        result.put("Communications.Defaults.PathPrefix", "/api/v1");
        result.put("Communications.Defaults.Content-Type", "application/json");
        result.put("Communications.Defaults.User-Agent", "%Register.Agent.ProductName% %Register.Agent.Version% (%Register.Agent.ProductId%)");

        result.put("Communications.Method_RegisterAccess.Verb", "GET");
        result.put("Communications.Method_RegisterAccess.Path", "%Communications.Defaults.PathPrefix%/sites/%Register.Register.SiteId%/access");

        result.put("Communications.Method_Register.Verb", "POST");
        result.put("Communications.Method_Register.Path", "%Communications.Defaults.PathPrefix%/sites/%Register.Register.SiteId%/devices");

        result.put("Communications.Method_Config.Verb", "POST");
        result.put("Communications.Method_Config.Path", "%Communications.Defaults.PathPrefix%/sites/%Register.Register.SiteId%/devices/%Register.Register.DeviceId%/configlic/status");

        result.put("Communications.Method_Bind.Verb", "PUT");
        result.put("Communications.Method_Bind.Path", "%Communications.Defaults.PathPrefix%/sites/%Register.Register.SiteId%/devices/%Register.Register.DeviceId%/bind");

    }

    /**
     * Every method gets an entry, with null fields for absent keys. An empty or null settings map
     * gives an empty result, and later lookups then return null.
     */
    private Map<CommsMethod, EndpointSettings> buildEndpointMap(Map<String, String> settings) {
        Map<CommsMethod, EndpointSettings> ret = new HashMap<CommsMethod, EndpointSettings>();

        CommsMethod[] methods = CommsMethod.values();
        if (settings != null && settings.size() > 0) {
            for(CommsMethod method : methods) {
                EndpointSettings endpoint = new EndpointSettings();
                endpoint.scheme = settings.get(method.getSchemeKey());
                endpoint.hostname = settings.get(method.getHostnameKey());
                endpoint.pathPrefix = settings.get(method.getPathPrefixKey());
                endpoint.path = settings.get(method.getPathKey());
                endpoint.contentType = settings.get(method.getContentTypeKey());
                endpoint.verb = settings.get(method.getVerbKey());

                endpoint.userAgent = settings.get(method.getUserAgentKey());
                ret.put(method, endpoint);
            }
        }

        return ret;
    }

    public String buildUrl(CommsMethod method, boolean includeHost) {
        String ret = null;
        EndpointSettings defaults = endpoints.get(CommsMethod.Defaults);
        EndpointSettings endpoint = endpoints.get(method);
        if (defaults != null && endpoint != null) {

            String scheme = (endpoint.scheme != null ? endpoint.scheme : defaults.scheme) + "://";
            // Method values override Defaults field by field. A path must exist for the method or
            // for Defaults, because normalizePath dereferences it.
            String hostname = normalizePath((endpoint.hostname != null ? endpoint.hostname : defaults.hostname), false, false);
            String path = normalizePath((endpoint.path != null ? endpoint.path : defaults.path), true, false);
            // The prefix is replaced as plain text, before the ids. E.g. the Register defaults
            // give "/api/v1/sites/%Register.Register.SiteId%/devices".
            ret = (includeHost ? scheme + hostname + path : path).replace("%Communications.Defaults.PathPrefix%", normalizePath((endpoint.pathPrefix != null ? endpoint.pathPrefix : defaults.pathPrefix), false, false));

            if(AetherUtils.getAuthKey() != null) {
                // Matcher.replaceAll interprets $ and backslash in the id. A null id leaves its
                // placeholder in the URL.
                ret = regexReplace(ret, SITE_ID_PLACEHOLDER, AetherUtils.getAuthKey());
            }
            if(AetherUtils.getServerId() != null) {
                ret = regexReplace(ret, DEVICE_ID_PLACEHOLDER, AetherUtils.getServerId());
            }

        }

        Log.i(LOG_TAG, "getUrl method " + method.name() + " url " + ret);
        return ret;
    }

    public String getVerb(CommsMethod method) {
        String ret = null;
        EndpointSettings defaults = endpoints.get(CommsMethod.Defaults);
        EndpointSettings endpoint = endpoints.get(method);
        if (defaults != null && endpoint != null) {
            // Returns the Verb setting, with the method's value overriding Defaults. Null when
            // either endpoint entry is missing.
            ret = (endpoint.verb != null ? endpoint.verb : defaults.verb);
        }
        return ret;
    }

    /**
     * Removes or adds at most one slash at each end, e.g. ("/api/v1/", false, false) gives
     * "api/v1" and ("x", true, false) gives "/x". A null path throws.
     */
    private String normalizePath(String path, boolean prefix, boolean postfix) {
        String ret = path;
        if (prefix) {
            ret = (ret.startsWith("/") ? ret : "/" + ret);
        }
        else {
            ret = (ret.startsWith("/") ? ret.substring(1) : ret);
        }

        if (postfix) {
            ret = (ret.endsWith("/") ? ret : ret + "/");
        }
        else {
            ret = (ret.endsWith("/") ? ret.substring(0, ret.length() - 1) : ret);
        }

        return ret;
    }

    /**
     * Literal replacement of every occurrence. A null argument leaves its placeholder untouched.
     */
    public String fillPlaceholders(String url, String feature, String knowledgeType, String knowledgeId) {
        String ret = url;
        if (ret != null) {
            if (feature != null) {
                ret = ret.replace(FEATURE_ID_PLACEHOLDER, feature);
            }
            if(knowledgeType != null) {
                ret = ret.replace(STREAM_ID_PLACEHOLDER, knowledgeType);
            }
            if (knowledgeId != null) {
                ret = ret.replace(KNOWLEDGE_ID_PLACEHOLDER, knowledgeId);
            }
        }
        return ret;
    }

    /**
     * match is a case-insensitive regex; the dots in the placeholder constants match any
     * character.
     */
    public String regexReplace(String original, String match, String replace) {
        Pattern pattern = Pattern.compile(match, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(original);
        return matcher.replaceAll(replace);
    }

    /**
     * E.g. {a=1, b=2} gives "url?a=1&b=2" in the map's iteration order. Keys and values are not
     * URL-encoded.
     */
    public String appendQuery(String url, Map<String, String> queryParams) {
        String ret = url;
        if (queryParams != null && !queryParams.isEmpty()) {
            ret += "?";
            int remaining = queryParams.size();
            for (String key : queryParams.keySet()) {
                ret += key + "=" + queryParams.get(key);
                if (remaining > 1) {
                    ret +="&";
                    remaining--;
                }
            }
        }
        return ret;
    }

    public String getUserAgent() {
        String ret = null;

        // Only the Defaults user agent is used; each agent placeholder is replaced in turn.
        EndpointSettings defaults = endpoints.get(CommsMethod.Defaults);
        if (defaults != null) {
            ret = defaults.userAgent;
            if (ret != null) {
                ret = regexReplace(ret, PRODUCT_NAME_PLACEHOLDER, App.getAppContext().getString(R.string.app_product_medium_name));
            }
            if (ret != null) {
                ret = regexReplace(ret, VERSION_PLACEHOLDER, CommonUtils.getAppVersionName(App.getAppContext()));
            }
            if (ret != null) {
                ret = regexReplace(ret, PRODUCT_ID_PLACEHOLDER, ProductInfoUtils.getStoredProductId(App.getAppContext()));
            }
        }

        Log.i(LOG_TAG, "getUserAgent returns " + ret);

        return ret;
    }

    private class EndpointSettings {
        @SerializedName("Scheme")
        public String scheme;
        @SerializedName("Hostname")
        public String hostname;
        @SerializedName("PathPrefix")
        public String pathPrefix;

        @SerializedName("ContentType")
        public String contentType;

        @SerializedName("UserAgent")
        public String userAgent;

        @SerializedName("Verb")
        public String verb;
        @SerializedName("Path")
        public String path;
    }
}
