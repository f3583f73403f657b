/*
 * Loads the encrypted asset "wldata.dat", decrypts it with a key read from the app settings, and
 * parses it with Gson into a tree: product ids, then custom names, then versions, then license
 * states, each license state holding item lists. Lookups by item id use the stored product id, the
 * fixed custom id "PCOP", and the license version and activation state, which are loaded lazily.
 * At each level of the tree the lookup falls back to "DEFAULT" entries, and each result is cached
 * per id. The single instance listens for product, version-type and license-status setting
 * changes; each change clears the cache, reloads the product data and broadcasts a local
 * whitemark-changed intent.
 */
package com.syvetra.whitemark;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.syvetra.license.LicenseUtils;
import com.syvetra.firebase.FirebaseCrashReporter;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Crypto;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;
import com.syvetra.utils.ProductInfoUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WhiteMarkHelper implements SettingsManager.OnItemChange {
    private static final String LOG_TAG = "WhiteMarkHelper";

    /**
     * All four sentinels share the id "DEFAULT", which marks the inherited entry at each tree
     * level and is the value the search substitutes when falling back.
     */
    private final String DEFAULT_PRODUCT_ID = "DEFAULT";
    private final String DEFAULT_CUSTOM_NAME = "DEFAULT";
    private final String DEFAULT_VERSION = "DEFAULT";
    private final String DEFAULT_LICENSE = "DEFAULT";
    /**
     * Stays false until loadProducData first runs, so the product and license fields are read on
     * the first lookup rather than when the instance is built.
     */
    private boolean mProductDataLoaded = false;

    public enum STARTUP_WIZARD_MODE {WELCOME, CORPORATE_INTEGRATION}
    public enum BUY_MODE_TYPE {WEBBROWSER, GOOGLE_INAPP}
    public enum INTEGRATOR_MECHANISM_TYPE {PCOP, AETHER}
    public enum SUPPORT_MODE_TYPE {EMAIL, SALESFORCE, ADMINISTRATE}
    public enum ABOUT_MODE_TYPE {NORMAL, ADMINISTRATE}
    public enum ANTITHEFT_MODE {NORMAL, ADMINISTRATE}
    public enum LICENSE_CHECKING_MECHANISMS {NORMAL_CHECKER, ADMINISTRATE_CHECKER}
    public enum UPDATING_MECHANISM_TYPES {NORMAL_UPDATER, ADMINISTRATE_UPDATER, AETHER_ADMINISTRATE_UPDATER}

    /**
     * The parsed tree. It is reassigned only after decryption succeeds, so a reload whose
     * decryption fails keeps the previous tree.
     */
    WhiteMarkSearchResponse    wlResponse;
    private String mProductID = null;
    private String mCustomID = null;
    private String mVersionType = null;
    private String mLicenseStatus = null;
    /**
     * Maps an item id to its resolved value. Null results are stored too, but get then returns
     * null, so such ids are searched again on every call.
     */
    private Map<String, Object> mListCache = new HashMap<>();

    private static WhiteMarkHelper m_instance = null;

    private WhiteMarkHelper() {

    }

    /**
     * Creation runs init before registering the settings listener, so the tree is parsed before
     * any change callback can touch the cache.
     */
    public static synchronized WhiteMarkHelper getInstance(){
        if ( m_instance == null ){
            m_instance = new WhiteMarkHelper();
            m_instance.init();
            m_instance.registerItemCallback();
        }

        return m_instance;
    }

    private void init() {
        // Load JSON file and parse it to an internal structure
        try {
            InputStream is = App.getAppContext().getAssets().open("wldata.dat");
            String        json_string;

            json_string = convertStreamToString(is);

            if ( json_string != null ) {
                // Decrypt the JSON string with AES128 and the key stored in the settings
                String decoded_json;
                // The decryption key comes from the configuration settings, not from the asset
                // itself.
                SettingsManager sm = new SettingsManager(App.getAppContext());
                decoded_json = sm.getConfigString(PreferenceKeys.preinstalledFileKey, "");
                String decoded_string;
                decoded_string = Crypto.decryptAES128(json_string, decoded_json);
                if (decoded_string != null) {
                    Gson g = new Gson();
                    try {
                        wlResponse = g.fromJson(decoded_string, WhiteMarkSearchResponse.class);
                        if (wlResponse == null) {
                            FirebaseCrashReporter.logMessage("WhiteMarkHelperFromJson returned null with decoded_string: " + decoded_string);
                        }
                    } catch (Exception e) {
                        FirebaseCrashReporter.logMessage("WhiteMarkHelper Init crashing json: " + decoded_string);
                        // The rethrown exception lands in the outer catch below, so a parse
                        // failure is logged twice but never escapes init.
                        throw e;
                    }
                } else {
                    FirebaseCrashReporter.logMessage("WhiteMarkHelper Error decoding whitemark string. Json string: " + json_string);
                    Log.i(LOG_TAG, "Error decoding json file");
                }
            }
            else {
                FirebaseCrashReporter.logMessage("WhiteMarkHelper Json file empty.");
                Log.i(LOG_TAG, "Error reading json file");
            }
        }
        catch (Exception e) {
            FirebaseCrashReporter.logMessage("WhiteMarkHelper Crashing loading whitemark: " + e);
            Log.exception(e);
        }
        // Reached on every path, because all exceptions are caught above; it reports whenever no
        // tree is available.
        if ( wlResponse == null ) {
            // No configuration could be loaded
            FirebaseCrashReporter.logProductException("Error loading whitemark");
        }

    }

    /**
     * Reads the stream line by line and appends '\n' after each line, so the result always ends
     * with a newline. If an IOException occurs, the text read so far is returned. The stream is
     * closed in finally.
     */
    private String convertStreamToString(java.io.InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String      line;

        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            Log.exception(e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.exception(e);
            }
        }
        return sb.toString();
    }

    /**
     * Re-parses the asset and drops cached values. The product and license fields are not reread
     * here; only the settings callback refreshes them.
     */
    public synchronized void reload() {
        init();
        mListCache.clear();
    }

    public String getStringValue(String a_sId) {
        Object    oValue = getValue(a_sId);
        return (oValue == null) ? null : oValue.toString();
    }

    /**
     * A value whose text is not a valid integer makes Integer.valueOf throw NumberFormatException.
     * A missing value returns null.
     */
    public Integer getIntValue(String a_sId) {
        String    sValue;
        Object    oValue = getValue(a_sId);

        sValue = (oValue == null) ? null : oValue.toString();

        return (sValue == null) ? null : Integer.valueOf(sValue);
    }

    /**
     * Only the exact lowercase text "true" yields TRUE, so "True" gives false. A missing value
     * yields null.
     */
    public Boolean getBooleanValue(String a_sId) {
        String    sValue;
        Object    oValue = getValue(a_sId);

        sValue = (oValue == null) ? null : oValue.toString();

        return (sValue == null) ? null : sValue.equals("true");
    }

    /**
     * Resolution order: the cache first, then the inheritance search with the current product
     * data, then a second search with the DEFAULT product and custom name but the current version
     * and license. Whatever results, even null, is written to the cache.
     */
    public synchronized Object getValue(String a_sId) {

        Object    oValue = null;

        if (mProductDataLoaded == false) {
            loadProducData();
        }

        oValue = mListCache.get(a_sId);

        if (oValue == null) {
           
            // The fifth and sixth arguments are the fields set by loadProducData, which ran above
            // if needed.
            oValue = getValueRecursive(a_sId, mProductID, mCustomID, mVersionType, mLicenseStatus, true);
            
            if (oValue == null) {

                // Launch query with DEFAULT SKU
                oValue = getValueRecursive(a_sId, DEFAULT_PRODUCT_ID, DEFAULT_CUSTOM_NAME, mVersionType, mLicenseStatus, true);
            }

            // And add to the list cache
            mListCache.put(a_sId, oValue);
        }

        return oValue;
    }

    /**
     * ONE is the phase that defaults a single level at a time; TWO is the phase that defaults
     * levels cumulatively.
     */
    private enum PARSER_MODES {ONE, TWO};
    /**
     * Levels defaulted in phase ONE, in this order; LICENSE marks the untouched first attempt.
     */
    private enum PARSER_STEPS {LICENSE, VERSION, CUSTOM_ID, PRODUCT_ID};

    /**
     * Returns true only if the item itself is TRUE and its "_BUY" companion parses as true.
     * Boolean.valueOf ignores case, so a "TRUE" companion also counts. Example: "X" = true with
     * "X_BUY" = "false" gives false.
     */
    public boolean isPurchasable(String a_sId) {
        boolean    bReturn = false;
        
        if (Boolean.TRUE.equals(getBooleanValue(a_sId))) {
            Object oTemp;
            oTemp = getValue(a_sId+"_BUY");
            if ( oTemp != null ) {
                bReturn = Boolean.valueOf(oTemp.toString());
            }
        }
        
        return bReturn;
    }
    
    /**
     * Defaults to true, and consults the "_USE_ALLOWED" companion only when the item itself is
     * true; a missing companion keeps the default.
     */
    private boolean getUseAllowed(String a_sId) {
        boolean    bReturn = true;
        
        if (getBooleanValue(a_sId)) {
            Object oTemp;
            oTemp = getValue(a_sId+"_USE_ALLOWED");
            if ( oTemp != null ) {
                bReturn = Boolean.valueOf(oTemp.toString());
            }
        }
        
        return bReturn;
    }

    public boolean isAvailable(String a_sId) {
        // The && only calls getUseAllowed when isVisible saw TRUE, so the Boolean it unboxes is
        // non-null at that point.
        return (isVisible(a_sId) && getUseAllowed(a_sId));
    }

    public boolean isVisible(String a_sId) {
        return Boolean.TRUE.equals(getBooleanValue(a_sId));
    }

    /**
     * Tries combinations until one yields a value. With inputs P, C, V, L the order is: (P,C,V,L),
     * (P,C,DEFAULT,L), (P,DEFAULT,V,L) and (DEFAULT,C,V,L) in phase ONE. Phase TWO then tries
     * (P,C,V,DEFAULT), (P,C,DEFAULT,DEFAULT) and (P,DEFAULT,DEFAULT,DEFAULT). That makes at most
     * seven lookups. In phase TWO any input already equal to DEFAULT is skipped, and the product
     * is never defaulted.
     */
    private Object getValueRecursive(String a_sId, String a_sProduct, String a_sCustomName, String a_sVersion, String a_sLicense, boolean a_bInheritance) {
        boolean bEnd = false;
        PARSER_MODES    nParserMode = PARSER_MODES.ONE;
        PARSER_STEPS    nStep = PARSER_STEPS.LICENSE;
        String      sProduct = a_sProduct;
        String      sCustomName = a_sCustomName;
        String      sVersion = a_sVersion;
        String      sLicense = a_sLicense;
        Object      oValue = null;

        do {
            if ( oValue == null ) {
                // The same combination can be queried twice when an input already equals DEFAULT,
                // for example when V is "DEFAULT" in phase ONE.
                oValue = getValue(a_sId, sProduct, sCustomName, sVersion, sLicense, a_bInheritance);
                if ( (oValue == null) && (nParserMode == PARSER_MODES.ONE)) {
                    if (nStep == PARSER_STEPS.LICENSE) {
                        nStep = PARSER_STEPS.VERSION;
                        sVersion = DEFAULT_VERSION;

                        // Reset to start values
                        sProduct = a_sProduct;
                        sCustomName = a_sCustomName;
                        sLicense = a_sLicense;
                    } else if ( nStep == PARSER_STEPS.VERSION ) {
                        nStep = PARSER_STEPS.CUSTOM_ID;
                        sCustomName = DEFAULT_CUSTOM_NAME;
                        // Reset to start values
                        sVersion = a_sVersion;
                        sProduct = a_sProduct;
                        sLicense = a_sLicense;
                    } else if ( nStep == PARSER_STEPS.CUSTOM_ID ) {
                        nStep = PARSER_STEPS.PRODUCT_ID;
                        sProduct = DEFAULT_PRODUCT_ID;
                        // Reset to start values
                        sCustomName = a_sCustomName;
                        sVersion = a_sVersion;
                        sLicense = a_sLicense;
                    } else {
                        // Entering phase TWO restores all inputs; the block below then defaults
                        // the license in this same pass, so the next lookup is (P,C,V,DEFAULT).
                        nParserMode = PARSER_MODES.TWO;

                        sProduct = a_sProduct;
                        sCustomName = a_sCustomName;
                        sVersion = a_sVersion;
                        sLicense = a_sLicense;
                    }
                }
                if ((oValue == null) && (nParserMode == PARSER_MODES.TWO)) {
                    if ( !sLicense.equals(DEFAULT_LICENSE) ) {
                        // Use default license
                        sLicense = DEFAULT_LICENSE;
                    } else if (!sVersion.equals(DEFAULT_VERSION)) {
                        // Use default Version
                        sVersion = DEFAULT_VERSION;
                    } else if (!sCustomName.equals(DEFAULT_CUSTOM_NAME)) {
                        // Use default CUSTOM
                        sCustomName = DEFAULT_CUSTOM_NAME;
                    } else {
                        bEnd = true;
                    }
                }
                // In a do-while loop, continue jumps to the condition. After a value is found, the
                // next pass takes the else branch and sets bEnd.
                continue;
            } else {
                bEnd = true;
            }
        } while (!bEnd);

        return oValue;
    }

    /**
     * Walks the tree for one combination. The product must match exactly. For custom name and
     * version, an exact match stops the scan, while a DEFAULT entry (with inheritance on) is
     * remembered unless an exact match follows. Every license entry is scanned, and the last exact
     * and last DEFAULT entries are kept. Returns null if the product, custom-name or version level
     * finds nothing.
     */
    public Object getValue(String a_sId, String a_sProductId, String a_sCustomName, String a_sVersion, String a_sLicense, boolean a_bInheritance) {

        WhiteMarkSearchResponse   response = null;
        List<CUSTOM_NAME>   lCustomName = null;
        List<VERSION>       lVersion = null;
        List<LICENSE_STATU>   lLicense = null;

        response = wlResponse;

        // Check correct SKU
        for (Iterator<PRODUCTS_ID> iProducts_Id = response.getPRODUCTS_ID().iterator(); iProducts_Id.hasNext(); ) {
            PRODUCTS_ID p = iProducts_Id.next();
            // Product ids are compared exactly; there is no DEFAULT inheritance at this level, so
            // product fallback relies on the caller passing DEFAULT.
            if ( p.getId().equals(a_sProductId ) ) {
                lCustomName = p.getCUSTOM_NAME();
                break;
            }

        }

        if ( lCustomName != null ) {
            // Check correct CUSTOM_NAME
            for (Iterator<CUSTOM_NAME> iCustomName = lCustomName.iterator(); iCustomName.hasNext(); ) {
                CUSTOM_NAME  cn = iCustomName.next();
                if ( cn.getId().equals(a_sCustomName) ) {
                    lVersion = cn.getVERSIONS();
                    break;
                } else if (    (a_bInheritance) && ( cn.getId().equals(DEFAULT_CUSTOM_NAME) ) ) {
                    lVersion = cn.getVERSIONS();
                }
            }

            if (lVersion != null) {
                for (Iterator<VERSION> iV = lVersion.iterator(); iV.hasNext(); ) {
                    VERSION  v = iV.next();
                    if ( v.getId().equals(a_sVersion) ) {
                        lLicense = v.getLICENSE_STATUS();
                        break;
                    } else if (    (a_bInheritance) && ( v.getId().equals(DEFAULT_VERSION) ) ) {
                        lLicense = v.getLICENSE_STATUS();
                    }
                }

                if ( lLicense != null ) {
                    LICENSE_STATU exact_match_license = null;
                    LICENSE_STATU inherited_match_license = null;

                    for (Iterator<LICENSE_STATU> iLi = lLicense.iterator(); iLi.hasNext(); ) {
                        LICENSE_STATU  li = iLi.next();
                        // No break here, so a later entry with the same id replaces an earlier
                        // one.
                        if (li.getId().equals(a_sLicense)) {
                            exact_match_license = li;
                        } else if (    (a_bInheritance) && ( li.getId().equals(DEFAULT_LICENSE) ) ) {
                            inherited_match_license = li;
                        }
                    }

                    // We could have exact match id, or only inheritances ids
                    if (exact_match_license == null) {
                        exact_match_license = inherited_match_license;
                    }

                    Object oValue = getValueFromLicense(a_sId, exact_match_license);
                    // Items missing from the exact license state are looked up in the DEFAULT one.
                    // Example: item "A" absent from state "ACTIVE" but present in DEFAULT returns
                    // DEFAULT's value.
                    if ((oValue == null)
                            && (inherited_match_license != exact_match_license)) {
                         // value has not been found for exact match, use inherited
                        oValue = getValueFromLicense(a_sId, inherited_match_license);
                    }
                    return oValue;

                }
            }
        }
        return null;
    }

    /**
     * Searches the GENERAL, LICENSE, PURCHASABLE and USE_ALLOWED lists in that order. The first
     * list with a non-null value for the id wins, and an entry with a null value lets the search
     * continue into the next list. A null license state returns null.
     */
    private Object getValueFromLicense(String a_sId, LICENSE_STATU li) {
        Object retValue = null;

        if (li != null) {
            for (Iterator<ITEM_BASE> iG = li.getGENERAL().iterator(); iG.hasNext(); ) {
                ITEM_BASE item_base = iG.next();
                if (item_base.getId().equals(a_sId)) {
                    retValue = item_base.getValue();
                    break;
                }
            }
            if ( retValue == null) {
                for (Iterator<ITEM_BASE> iP = li.getLICENSE().iterator(); iP.hasNext(); ) {
                    ITEM_BASE item_base = iP.next();
                    if (item_base.getId().equals(a_sId)) {
                        retValue = item_base.getValue();
                        break;
                    }
                }
            }
            if ( retValue == null) {
                for (Iterator<ITEM_BASE> iP = li.getPURCHASABLE().iterator(); iP.hasNext(); ) {
                    ITEM_BASE item_base = iP.next();
                    if (item_base.getId().equals(a_sId)) {
                        retValue = item_base.getValue();
                        break;
                    }
                }
            }
            if ( retValue == null) {
                for (Iterator<ITEM_BASE> iP = li.getUSE_ALLOWED().iterator(); iP.hasNext(); ) {
                    ITEM_BASE item_base = iP.next();
                    if (item_base.getId().equals(a_sId)) {
                        retValue = item_base.getValue();
                        break;
                    }
                }
            }
        } // if li
        return retValue;
    }

    /**
     * Registers this instance for three settings keys; a change to any of them triggers
     * onItemChangeCallback.
     */
    private void registerItemCallback() {
        // Listen for changes of the product and license settings
        SettingsManager settingsMgr = new SettingsManager(App.getAppContext());

        settingsMgr.addListener(PreferenceKeys.productId, this);
        settingsMgr.addListener(PreferenceKeys.licenseVersionType, this);
        settingsMgr.addListener(PreferenceKeys.licenseStatus, this);
    }

    /**
     * Calls the public no-argument getter "get" + sFieldName by reflection. A missing method, a
     * failing getter or an access error yields null instead of an exception.
     */
    private Object invokeGet(String sFieldName, Object obj){
        Object objReturn = null;
        try {
            Class<?> c = obj.getClass();
            Method method = null;

            method = c.getMethod("get" + sFieldName);
            objReturn = method.invoke(obj);
        } catch (NoSuchMethodException e) {

        } catch (InvocationTargetException e) {
        } catch (IllegalAccessException e) {
        }

        return objReturn;
    }

    @Override
    public synchronized void onItemChangeCallback(final String key, final Object oldValue, final Object newValue) {
        // Clear cache
        Log.i(LOG_TAG, "Clear cache");
        mListCache.clear();
        loadProducData();
        sendNotificationChanged();
    }

    private void sendNotificationChanged(){
        Log.i(LOG_TAG, "sendNotificationChanged: Notify about whitemark changes");
        Intent whiteMakChangedIntent = new Intent();
        // Delivered through LocalBroadcastManager, so only receivers registered in this process
        // with this action get it.
        whiteMakChangedIntent.setAction("com.syvetra.license.MESSAGE_WHITEMARK_CHANGED");
        LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(whiteMakChangedIntent);
    }


    /**
     * The version and activation state are turned into ids through toString, so their string forms
     * must match the version and license-state ids in the file. The custom id is always "PCOP".
     */
    private void loadProducData() {
        Log.i(LOG_TAG, "Load product data");
        mProductID = ProductInfoUtils.getStoredProductId(App.getAppContext());
        mCustomID = "PCOP";
        mVersionType = LicenseUtils.getInstance().getLicenseVersion(App.getAppContext()).toString();
        mLicenseStatus = LicenseUtils.getInstance().getActivationState(App.getAppContext()).toString();
        mProductDataLoaded = true;
    }
}
