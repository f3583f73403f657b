/*
 * Stores app settings in a named SharedPreferences file, with defaults and per-item routing rules
 * taken from a factory XML raw resource. That XML is parsed once into a static FactoryConfig
 * through getConfig, and every read and write consults it. The entry's flags decide whether a
 * value is stored in preferences, taken from the XML text, or passed through Crypto.
 * setFactoryConfigRawResourceIds must run before the first read or write, because the parse uses
 * the primary id. Writes can notify listeners registered per item name, and those callbacks run on
 * the main thread.
 */
package com.syvetra.pandaavapi.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import com.syvetra.pandaavapi.commons.ISettingsManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implementation of ISettingsManager
 * Factory defaults are read from a raw XML resource, values are stored in shared preferences.
 */
public class SettingsManager implements ISettingsManager {

    public static final String PREFERENCES_STORE_DEFAULT_NAME = "com.syvetra.pandaav";
    public static final String PREFERENCES_STORE_BACKUP_NAME = "com.syvetra.pandaav.backup";

    /**
     * Key names used in each JSON object that getAllSettings emits, giving for example
     * {"id":"someKey","value":"someValue"}.
     */
    public static final String SETTINGS_JSON_ITEM_KEY_NAME = "id";
    public static final String SETTINGS_JSON_VALUE_KEY_NAME = "value";

    private static final String CHARSET = "ISO-8859-1";

    public static final String LOG_TAG = "SettingsManager";

    /**
     * Parsed factory configuration shared by every instance. It stays null until getConfig first
     * parses successfully, and a failed parse leaves it null so the next call retries.
     */
    static FactoryConfig mSettings = null;

    /**
     * Raw resource ids set through setFactoryConfigRawResourceIds. Only the primary id is read by
     * parseFactoryXML.
     */
    static int mPrimaryFactoryConfigRawResourceId = -1;
    static int mSecondaryFactoryConfigRawResourceId = -1;

    /**
     * Static registry mapping each item name to its listeners, shared across all instances. Weak
     * references let a listener be collected while still registered, and cleared references are
     * skipped when notifying.
     */
    private static Map<String, List<WeakReference<OnItemChange>>> listOnItemChangeListeners = new HashMap<>();
    public interface OnItemChange {
        void onItemChangeCallback(String itemName, Object oldValue, Object newValue);
    }

    /**
     * Add listener to item change
     * Allow a listener to be notified about changes in an item
     * Multiple listener for the same item is allowed
     * Use WeakReference to prevent leaks.
     *
     * @param itemName
     * @param itemCb
     */
    public void addListener(String itemName, OnItemChange itemCb) {

        // The first registration for a name creates its list, so a name keeps a list in the map
        // once anything has listened to it.
        List<WeakReference<OnItemChange>> listListeners = listOnItemChangeListeners.get(itemName);
        if(listListeners==null) {
            listOnItemChangeListeners.put(itemName, new ArrayList<WeakReference<OnItemChange>>());
            listListeners = listOnItemChangeListeners.get(itemName);
        }

        if(listListeners!=null) {
            // Check if listener exists
            boolean exist = false;
            // A listener is skipped if an equal live instance is already registered, so adding the
            // same callback twice notifies it only once.
            for (WeakReference<OnItemChange> iteminstance : listListeners) {
                if (iteminstance.get() != null && iteminstance.get().equals(itemCb)) {
                    exist = true;
                    break;
                }
            }

            if (!exist) {
                listListeners.add(new WeakReference<OnItemChange>(itemCb));
            }
        }
    }

    /**
     * Check if exists some listener to an item
     * @param itemName
     * @return true if exists, false in other case
     */
    private boolean existListenersToItem(String itemName) {
        boolean bRet = false;

        if(listOnItemChangeListeners.get(itemName)!=null) {
            bRet = true;
        }

        return bRet;
    }

    /**
     * Notify to listeners that a item change, always on the main thread
     *
     * @param _itemToNotify
     * @param _oldValue
     * @param _newValue
     */
    private void notifyToItemListeners(final String _itemToNotify,
                                       final Object _oldValue,
                                       final Object _newValue) {
        // A caller already on the main looper gets its callbacks synchronously; any other thread
        // gets them posted and run later.
        boolean executeOnMainThread = Looper.myLooper() == Looper.getMainLooper();

        if(executeOnMainThread) {
            notifyToItemListenersInternal(_itemToNotify, _oldValue, _newValue);
        }
        else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        notifyToItemListenersInternal(_itemToNotify, _oldValue, _newValue);
                    }
                    catch(Exception e) {
                        // Only the posted path catches listener exceptions. On the main thread, a
                        // throwing callback propagates into setConfigValue's caller.
                        Log.exception(e);
                    }
                }
            });
        }
    }
    /**
     * Notify to listeners that a item change
     *
     * @param itemName
     * @param oldValue
     * @param newValue
     */
    private void notifyToItemListenersInternal(String itemName,
                                               Object oldValue,
                                               Object newValue) {

        List<WeakReference<OnItemChange>> listListeners = listOnItemChangeListeners.get(itemName);
        if(listListeners!=null) {
            for (WeakReference<OnItemChange> iteminstance : listListeners) {
                if (iteminstance.get() != null) {
                    iteminstance.get().onItemChangeCallback(itemName, oldValue, newValue);
                }
            }
        }
    }

    /**
     * Preference store chosen at construction; the context is kept only so getConfig can open the
     * raw resource.
     */
    SharedPreferences m_sharedPref;
    Context m_Context;

    public SettingsManager (Context context) {
        m_sharedPref = context.getSharedPreferences(
                PREFERENCES_STORE_DEFAULT_NAME, Context.MODE_PRIVATE);

        m_Context = context;
    }

    /**
     * Same as the default constructor but targets a caller-named preferences file. The factory
     * config stays static and shared, so every store uses the same item rules.
     */
    public SettingsManager (Context context,  String sharedPreferencesName) {
        m_sharedPref = context.getSharedPreferences(
                sharedPreferencesName, Context.MODE_PRIVATE);

        m_Context = context;
    }

    public static void setFactoryConfigRawResourceIds(int primaryFactorySettings, int secondaryFactorySettings) {
        mPrimaryFactoryConfigRawResourceId = primaryFactorySettings;
        mSecondaryFactoryConfigRawResourceId = secondaryFactorySettings;
    }

    /**
     * commit writes synchronously and reports success, so setConfigValue's boolean reflects
     * whether the store accepted the value.
     */
    private boolean writeToSharedPrefs(String item, String value) {
        boolean bRet = false;

        SharedPreferences.Editor editor = m_sharedPref.edit();
        if (editor!=null) {
            editor.putString(item, value);
            bRet = editor.commit();
        }

        return bRet;
    }

    /**
     * Returns null when the key is absent, which the typed getters turn into their default.
     */
    private String readFromSharedPrefs (String item) {
        String value = null;

        value = m_sharedPref.getString(item, null);

        return value;
    }

    /**
     * The boxed type matters: formattedListenerValue picks the typed getter to read the old value
     * from the runtime class of this object.
     */
    public boolean setConfigInt (String item, int value) {
        return setConfigValue(item, new Integer(value));
    }

    public boolean setConfigLong (String item, long value) {
        return setConfigValue(item, new Long(value));
    }

    public boolean setConfigBool (String item, boolean value) {
        return setConfigValue(item, new Boolean(value));
    }


    public boolean setConfigString (String item, String value) {
        return setConfigValue(item, value);
    }

    /**
     * The value is stringified before storing. Integer 5 becomes "5" and a JSONArray becomes its
     * JSON text, for example ["a","b"].
     */
    private boolean setConfigValue (String item, Object value) {
        boolean bRet = false;
        Object oldValue = null;

        String stringValue = null;

        if(value!=null) {
            stringValue = value.toString();
        }

        Log.i(LOG_TAG, "setConfigValue with item: " + item);

        // The old value is read before the write because the notification needs both values. This
        // happens only when the item has a listener list.
        boolean bExistListener=existListenersToItem(item);

        if(bExistListener) {
            Log.i(LOG_TAG, "Exist listener, save old value of itemName:" + item);
            if(null!=getConfigValue(item) && null!=value){
                // formattedListenerValue returns null for String and JSONArray values, so for
                // those writes oldValue stays null and listeners are always notified.
                oldValue = formattedListenerValue(item, value);
                Log.i(LOG_TAG, "Old value obtain: "+oldValue);
            }
        }

        FactoryConfig factoryConfig = getConfig();

        // If the factory config failed to load, nothing is written and the method returns false.
        if (factoryConfig != null) {
            FactoryConfigItem configItem = factoryConfig.items.get(item);
            // An item declared in the XML is written only when flagged sharedpref or declared
            // under custom. A declared item with neither flag is left unwritten, returns false,
            // and keeps reading its XML text.
            if(configItem != null) {
                if (configItem.isSharedPref) {
                    if(configItem.isEncrypted) {
                        bRet = writeToSharedPrefs(item, Crypto.encryptData(item, stringValue));
                    } else {
                        bRet = writeToSharedPrefs(item, stringValue);
                    }
                } else if (configItem.isCustom) {
                    if(configItem.isEncrypted) {
                        bRet = writeToSharedPrefs(item, Crypto.encryptData(item, stringValue));
                    } else {
                        bRet = writeToSharedPrefs(item, stringValue);
                    }
                }
            } else {
                // Names absent from the factory XML are stored as plain preference strings.
                bRet = writeToSharedPrefs(item, stringValue);
            }
        }

        // Notification happens after the write. When both values are present, comparison is by
        // string form, so Integer 5 against "5" counts as unchanged and fires nothing.
        if(bExistListener){
            // Listener for this value, check if exists old value
            if (oldValue==null || !(oldValue.toString().equals(stringValue.toString()))) {
                //No old value or his value is different to new one, then notify
                Log.i(LOG_TAG, "Notify item "+item+" with oldValue: "+oldValue + " newValue: " + stringValue);
                notifyToItemListeners(item, oldValue, stringValue);
            } else {
                Log.i(LOG_TAG, "No notify item " + item + " because values are equals. With oldValue: " + oldValue + " newValue: " + stringValue);
            }
        }

        return bRet;
    }

    /**
     * Routing mirrors setConfigValue. For example, an encrypted custom item decrypts the stored
     * preference, while an encrypted non-custom, non-sharedpref item decrypts the XML text itself.
     * Unlisted names read the raw preference, and a missing config yields null.
     */
    public String getConfigValue (String item) {
        String value = null;

        FactoryConfig factoryConfig = getConfig();

        if (factoryConfig != null) {
            FactoryConfigItem configItem = factoryConfig.items.get(item);
            if(configItem != null) {
                if (configItem.isSharedPref) {
                    if(configItem.isEncrypted) {
                        // For encrypted sharedpref items, an empty or absent factory value
                        // short-circuits to "" without reading the store at all.
                        if (configItem.value != null && !configItem.value.equals("")) {
                            value = Crypto.decryptData(item, readFromSharedPrefs(item));
                        } else {
                            value = "";
                        }
                    } else {
                        value = readFromSharedPrefs(item);
                    }
                } else if (configItem.isEncrypted) {
                    if(configItem.isCustom) {
                        value = Crypto.decryptData(item, readFromSharedPrefs(item));
                    } else {
                        if (configItem.value != null && !configItem.value.equals("")) {
                            value = Crypto.decryptData(item, configItem.value);
                        } else {
                            value = "";
                        }
                    }
                } else if (configItem.isCustom) {
                    value = readFromSharedPrefs(item);
                } else {
                    // Items that are neither sharedpref, encrypted nor custom are read-only
                    // constants taken straight from the XML text.
                    value = configItem.value;
                }
            }
            else {
                value = readFromSharedPrefs(item);
            }
        }

        return value;
    }

    /**
     * Serialized as a JSONArray so getConfigArrayListString can rebuild the list; an empty list is
     * stored as [].
     */
    public boolean setConfigArrayString(String item, ArrayList<String> list){
        JSONArray jsonArray = new JSONArray();

        for(int i=0; i<list.size();i++){
            jsonArray.put(list.get(i));
        }

        return setConfigValue(item, jsonArray);
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case; any other stored text,
     * including "", gives false rather than the default.
     */
    public boolean getConfigBoolean(String item, boolean nDefaultValue) {
        boolean bRet = nDefaultValue;
        String value = getConfigValue(item);

        if (value != null) {
            Log.i(LOG_TAG, "Return boolean value " + value + " for item " + item);
            bRet = Boolean.parseBoolean(value);
        }
        else {
            Log.i(LOG_TAG, "Return default boolean value " + nDefaultValue + " for item " + item);
        }

        return bRet;

    }

    /**
     * The default applies only when the value is null. Non-numeric text such as the "" returned
     * for empty encrypted items makes parseInt throw NumberFormatException.
     */
    public int getConfigInt (String item, int nDefaultValue) {
        int nRet = nDefaultValue;
        String value = getConfigValue(item);

        if (value != null) {
            Log.i(LOG_TAG, "Return integer value " + value + " for item " + item);
            nRet = Integer.parseInt(value);
        }
        else {
            Log.i(LOG_TAG, "Return default integer value " + nDefaultValue + " for item " + item);
        }

        return nRet;

    }

    public String getConfigString (String item, String nDefaultValue) {
        String strRet = nDefaultValue;
        String value = getConfigValue(item);

        if (value != null) {
            Log.i(LOG_TAG, "Return string value " + value + " for item " + item);
            strRet = value;
        }
        else {
            Log.i(LOG_TAG, "Return default string value " + nDefaultValue + " for item " + item);
        }

        return strRet;
    }

    /**
     * Same null-only default rule as getConfigInt, using Long.parseLong.
     */
    public long getConfigLong (String item, long nDefaultValue) {
        long slRet = nDefaultValue;
        String value = getConfigValue(item);

        if (value != null) {
            Log.i(LOG_TAG, "Return long item: " + item + " value: " + value);
            slRet = Long.parseLong(value);
        }
        else {
            Log.i(LOG_TAG, "Return default long value " + nDefaultValue + " for item " + item);
        }

        return slRet;
    }

    /**
     * Returns an empty list when the item is missing. On malformed JSON the exception is logged
     * and the list is returned as it stood, usually empty.
     */
    public ArrayList<String> getConfigArrayListString(String item){
        ArrayList<String> list = new ArrayList<String>();
        String value = getConfigValue(item);
        if (value != null) {
            try {
                JSONArray jsonArray = new JSONArray(value);
                for(int i=0; i<jsonArray.length();i++){
                    list.add(jsonArray.optString(i));
                }
            } catch (JSONException e) {
                Log.exception(e);
            }
        }
        return list;
    }

    /**
     * Parse XML file with factory default configuration
     *
     */
    private FactoryConfig parseFactoryXML(Context ctx) {
        // Returns null on XML or IO errors, which getConfig keeps as null so the next access tries
        // again.
        FactoryConfig settings = null;
        InputStream is = null;

        try {
            //Get parser
            XmlPullParser parser = Xml.newPullParser();
            // Point to the default XML and parse
            is = ctx.getResources().openRawResource(mPrimaryFactoryConfigRawResourceId);
            // Namespace processing is off, so tag names are matched by their literal local text in
            // parseXML.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(is, null);
            settings = parseXML(parser);
        }
        catch (XmlPullParserException ex)
        {
            Log.i(LOG_TAG, "Error parsing default config");
            Log.exception(ex);
        }
        catch (IOException ex)
        {
            Log.i(LOG_TAG, "Error IO parsing default config");
            Log.exception(ex);
        }
        finally
        {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    Log.exception(ex);
                }
            }
        }

        return settings;
    }

    /**
     * Parse XML file and parse tag by tag
     *
     * @param parser
     * @return the parsed factory configuration
     * @throws IOException
     * @throws XmlPullParserException
     */
    private FactoryConfig parseXML(XmlPullParser parser) throws IOException, XmlPullParserException {
        // A single pass over pull events: the factory and custom tags switch the mode, version
        // sets the config version, and each item tag becomes an entry keyed by its tag attribute.
        // A later item with the same tag replaces the earlier one.
        int eventType = parser.getEventType();
        // The custom flag is not cleared at the custom closing tag. Items after it stay custom
        // until a factory tag opens.
        boolean inCustom = false;

        FactoryConfig factoryConfig = null;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    factoryConfig = new FactoryConfig();
                    factoryConfig.items = new HashMap<String, FactoryConfigItem>();
                    break;

                case XmlPullParser.START_TAG:
                    String tag = parser.getName();
                    if(tag.compareTo("factory") == 0) {
                        inCustom = false;
                    } else if(tag.compareTo("custom") == 0) {
                        inCustom = true;
                    } else if(tag.compareTo("version") == 0) {
                        // nextText consumes the element body, so <version>5</version> sets version
                        // 5. Non-numeric text throws NumberFormatException, which the catches in
                        // parseFactoryXML do not cover.
                        int version = Integer.parseInt(parser.nextText());
                        factoryConfig.version = version;
                    } else if(tag.compareTo("item") == 0) {
                        FactoryConfigItem newItem = new FactoryConfigItem();
                        newItem.isCustom = inCustom;
                        newItem.tag = parser.getAttributeValue(null, "tag");
                        // The version attribute is required here, since a missing one passes null
                        // to parseInt. The encrypted and sharedpref attributes are optional and
                        // default to false.
                        newItem.version = Integer.parseInt(parser.getAttributeValue(null, "version"));
                        String encrypted = parser.getAttributeValue(null, "encrypted");
                        if(encrypted != null) {
                            newItem.isEncrypted = Boolean.parseBoolean(encrypted);
                        }
                        String sharedPref = parser.getAttributeValue(null, "sharedpref");
                        if(sharedPref != null) {
                            newItem.isSharedPref = Boolean.parseBoolean(sharedPref);
                        }
                        // For example, <item tag="k" version="2" sharedpref="true">abc</item>
                        // inside custom yields a custom, sharedpref item at version 2 with value
                        // "abc".
                        newItem.value = parser.nextText();

                        factoryConfig.items.put(newItem.tag, newItem);
                    }
                    break;

                case XmlPullParser.END_TAG:
                    break;
            }

            eventType = parser.next();
        }


        return factoryConfig;
    }

    /*
     * Memory lazy instantiation
     */
    private synchronized FactoryConfig getConfig() {
        // The class lock guards the static field across instances, since the method's own
        // synchronization only covers this instance.
        synchronized (SettingsManager.class) {
            if (mSettings == null && m_Context!=null) {
                mSettings = parseFactoryXML(m_Context);
            }
            return mSettings;
        }
    }

    /*
     * Assigns the factory default values to the non custom shared preference items
     */
    public void setInitialConfig() {
        // Overwrites the stored values of every non-custom sharedpref item with its factory text,
        // then records the factory version so upgradeConfig starts from it.
        FactoryConfig factoryConfig = getConfig();

        if (factoryConfig != null) {
            SharedPreferences.Editor editor = m_sharedPref.edit();

            for (Map.Entry<String, FactoryConfigItem> entry : factoryConfig.items.entrySet()) {
                FactoryConfigItem item = entry.getValue();
                if (!item.isCustom && item.isSharedPref) {
                    editor.putString(item.tag, item.value);
                }
            }

            // This int key lives in the same store as the settings, so getAllSettings also
            // iterates over it.
            editor.putInt("com.syvetra.pandaav.currentconfigversion", factoryConfig.version);

            editor.commit();
        }
    }

    /*
     * Writes the factory values of items newer than the stored config version
     */
    public void upgradeConfig() {
        FactoryConfig factoryConfig = getConfig();

        if (factoryConfig != null) {

            // A store with no recorded version counts as version 0, so every item with version
            // above 0 qualifies.
            int currentVersion = m_sharedPref.getInt("com.syvetra.pandaav.currentconfigversion", 0);
            if(factoryConfig.version > currentVersion) {
                Log.i(LOG_TAG, "Upgrading config from " + currentVersion + " to " + factoryConfig.version);

                SharedPreferences.Editor editor = m_sharedPref.edit();

                for (Map.Entry<String, FactoryConfigItem> entry : factoryConfig.items.entrySet()) {
                    FactoryConfigItem item = entry.getValue();
                    // Only items introduced after the stored version are reset. With stored 3 and
                    // factory 5, items at versions 4 and 5 are rewritten and items at 3 or below
                    // keep their user values.
                    if (item.version > currentVersion && !item.isCustom && item.isSharedPref) {
                        editor.putString(item.tag, item.value);
                    }
                }

                // The version is stamped even when no item qualified, so the same upgrade does not
                // run twice.
                editor.putInt("com.syvetra.pandaav.currentconfigversion", factoryConfig.version);

                editor.commit();
            }
        }
    }

    /**
     * Removes only the stored preference. A declared item whose value comes from the XML text
     * still reads that value afterward.
     */
    public boolean removeItem(String itemName){
        boolean res = false;

        if(m_sharedPref!=null){
            SharedPreferences.Editor editor = m_sharedPref.edit();
            editor.remove(itemName);
            res = editor.commit();
        }

        return res;
    }

    /**
     * Also erases the version stamp, so a following upgradeConfig starts from 0 and rewrites every
     * qualifying sharedpref item.
     */
    public boolean clearAll(){
        boolean res = false;

        if(m_sharedPref!=null){
            SharedPreferences.Editor editor = m_sharedPref.edit();
            editor.clear();
            res = editor.commit();
        }

        return res;
    }

    /**
     * Reads the current stored value through the typed getter matching the new value's runtime
     * type. Any other type returns null, which makes setConfigValue treat the old value as absent.
     */
    private Object formattedListenerValue(String item, Object value) {
        if (value instanceof Boolean) {
            return getConfigBoolean(item, false);

        } else if (value instanceof Integer) {
            return getConfigInt(item, 0);

        } else if (value instanceof Long) {
            return getConfigLong(item, 0L);

        } else if (value instanceof ArrayList) {
            return getConfigArrayListString(item);

        }

        return null;
    }

    /**
     * Builds a JSON array with one {id, value} object per key in this store, reading each value
     * through getConfigValue so encrypted items come out decrypted.
     */
    public String getAllSettings(){
        Map<String,?> keys = m_sharedPref.getAll();

        JSONArray array = new JSONArray();
        JSONObject obj;

        for(Map.Entry<String,?> entry : keys.entrySet()){
            String value;
            try {
                // Non-string entries such as the int version key make getString throw
                // ClassCastException. The catch below then falls back to the entry's own toString.
                value = getConfigValue(entry.getKey());
            } catch (Exception e1) {
                try{
                    Log.e(LOG_TAG, "getAllSettings: Exception at item: " + entry.getKey());
                    Log.exception(e1);
                    value = entry.getValue().toString();
                } catch (Exception e2){
                    Log.e(LOG_TAG, "getAllSettings: Exception at item: " + entry.getKey());
                    Log.exception(e2);
                    // A key whose fallback also fails is left out of the result instead of
                    // aborting the whole export.
                    continue;
                }
            }

            try{
                obj = new JSONObject();
                obj.put(SETTINGS_JSON_ITEM_KEY_NAME, entry.getKey());
                obj.put(SETTINGS_JSON_VALUE_KEY_NAME, value);
                array.put(obj);
            } catch (Exception e){
                Log.e(LOG_TAG, "getAllSettings: Exception at item: " + entry.getKey());
                Log.exception(e);
            }
        }
        return array.toString();
    }

    /**
     * Holds the parsed items keyed by tag, plus the factory version that upgradeConfig compares
     * against the stored version.
     */
    private class FactoryConfig {
        HashMap<String, FactoryConfigItem> items;
        public int version;
    }

    /**
     * Holds one item entry from the XML. version is the config version that introduced the item,
     * tag is its lookup key, and value is its element text.
     */
    private class FactoryConfigItem {
        public int version = 0;
        public boolean isEncrypted = false;
        public boolean isSharedPref = false;
        public boolean isCustom = false;
        public String tag = null;      /**< Item tag */
        public String value = null;    /**< Item raw value */
    }

}
