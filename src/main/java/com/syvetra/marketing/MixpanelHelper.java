package com.syvetra.marketing;

import android.os.Bundle;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.syvetra.firebase.FirebaseInstanceIDService;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class which centralize all Mixpanel methods and behavior
 *
 */

public class MixpanelHelper implements AnalyticsTracker {
    /**
     * Wraps the Mixpanel client behind AnalyticsTracker. Every call that reaches the client first
     * checks that marketingEnabled is true, the mixpanelActivate setting is on, and the client
     * exists. Turning off either setting stops traffic without discarding the client.
     */
    private static final boolean DEBUG_ENABLED = false;
    public static final String TAG = "MixpanelHelper";

    /**
     * This field is static but is reassigned by initialize from the white-mark value. Until then
     * it is true.
     */
    private static boolean marketingEnabled = true;
    private static MixpanelHelper instance = null;
    private MixpanelAPI mixpanel = null;
    private boolean initialized = false;

    /**
     * Lazily created singleton. Only this getter is synchronized, so concurrent first calls still
     * build a single instance. The other methods have no locking.
     */
    public static synchronized MixpanelHelper getInstance() {
        if (instance == null) {
            instance = new MixpanelHelper();
        }
        return instance;
    }

    private MixpanelHelper(){
        // Initialisation runs in the constructor, so the first getInstance call reads the settings
        // and may create the client.
        initialize();
    }

    /**
     * Initializes Mixpanel
     */
    @Override
    public void initialize(){

        // initialized becomes true only once a client was obtained. When marketing or the setting
        // is off, or the client lookup fails, a later call retries and re-reads both flags.
        if(initialized == false) {
            marketingEnabled = WhiteMarkHelper.getInstance().getBooleanValue(IdsWhiteMark.HAS_MARKETING_DATA_ENGINE);
            SettingsManager appPrefs = new SettingsManager(App.getAppContext());

            // mixpanelActivate defaults to false, so nothing is sent until it has been explicitly
            // stored as true.
            if(marketingEnabled == true && appPrefs.getConfigBoolean(PreferenceKeys.mixpanelActivate, false) && (mixpanel == null)) {
                Log.i(TAG, "Mixpanel enabled");
                String MIXPANEL_TOKEN = appPrefs.getConfigString(PreferenceKeys.mixpanelData, "");
                try {
                    mixpanel = MixpanelAPI.getInstance(App.getAppContext(), MIXPANEL_TOKEN);
                } catch (Exception ex) {
                    Log.exception(ex);
                }

                if (mixpanel != null) {
                    // Send installation Id
                    mixpanel.identify(CommonUtils.getInstallationUuid(App.getAppContext()));
                    mixpanel.getPeople().identify(CommonUtils.getInstallationUuid(App.getAppContext()));

                    Log.i(TAG, "Mixpanel called identify with uuid " + CommonUtils.getInstallationUuid(App.getAppContext()));

                    // The Firebase id may not exist yet. When it is null, setUserId is skipped
                    // here and must be called again once the id arrives.
                    String firebaseId = FirebaseInstanceIDService.getRegistrationId();
                    if (firebaseId != null) {
                        Log.i(TAG, "firebase pushId " + firebaseId);

                        setUserId(firebaseId);
                    }
                    initialized = true;
                }
            }
            else{
                Log.i(TAG, "Mixpanel disabled");
            }
        }
    }

    @Override
    public boolean isEnabled(){
        // This reads only the setting. It ignores marketingEnabled and does not check whether a
        // client exists.
        return new SettingsManager(App.getAppContext()).getConfigBoolean(PreferenceKeys.mixpanelActivate, false);
    }

    /**
     * Sets the Firebase token for this user.
     *
     * @param firebaseTokenId Firebase token
     */
    @Override
    public void setUserId(String firebaseTokenId) {
        Log.i(TAG, "setGDMId " + firebaseTokenId);

        SettingsManager appPrefs = new SettingsManager(App.getAppContext());
        // A null or empty id is ignored, as is any call made while marketing is off or no client
        // exists.
        if (marketingEnabled == true &&  mixpanel != null && firebaseTokenId != null && !firebaseTokenId.isEmpty()) {
            mixpanel.getPeople().clearPushRegistrationId();
            mixpanel.flush();

            mixpanel.getPeople().setPushRegistrationId(firebaseTokenId);
            mixpanel.flush();
        }
    }

    /**
     * Sets a new property for this user, as a super property and as a people property.
     *
     * @param property name of the user property
     * @param value value of the user property
     */
    @Override
    public void setUserProperty(String property, String value){
        setProperty(property, value);
    }

    /**
     * Long values are sent as int properties.
     */
    @Override
    public void setUserProperty(String property, Long value) {
        try {
            // The Long is narrowed to int, keeping only the low 32 bits. For example, 2147483648L
            // becomes -2147483648. A null value throws inside the try and is only logged.
            setProperty(property, value.intValue());
        } catch (Exception ex) {
            Log.exception(ex);
        }
    }

    /**
     * Sets a new property for this user, as a super property and as a people property.
     *
     * @param property name of the user property
     * @param value value of the user property
     */
    @Override
    public void setUserProperty(String property, boolean value){
        setProperty(property, value);
    }

    /**
     * Sets a new property for this user, as a super property and as a people property.
     *
     * @param property name of the user property
     * @param value value of the user property
     */
    @Override
    public void setUserProperty(String property, int value){
        setProperty(property, value);
    }


    /**
     * Flushes the pending Mixpanel data.
     */
    @Override
    public void flush() {
        SettingsManager appPrefs = new SettingsManager(App.getAppContext());

        // Flushing is gated like every other call, so pending data stays queued while tracking is
        // switched off.
        if(marketingEnabled == true && appPrefs.getConfigBoolean(PreferenceKeys.mixpanelActivate, false)) {
            if (mixpanel != null) {
                mixpanel.flush();
            }
        }
    }

    /**
     * Sets a new property for this user.
     * <p>
     * First, it will set a superProperty.
     * </p>
     * <p>
     * Second, it will set a people property.
     * </p>
     *
     * @param property name of the user property
     * @param value value of the user property
     */
    private void setProperty(String property, String value){
        // The super property is registered before the people property. Each step checks the gates
        // on its own, and a failure in one does not stop the other.
        addSuperProperty(property,value);
        addPeopleProperty(property,value);
    }

    /**
     * Sets a new property for this user.
     * <p>
     * First, it will set a superProperty.
     * </p>
     * <p>
     * Second, it will set a people property.
     * </p>
     *
     * @param property name of the user property
     * @param value value of the user property
     */
    private void setProperty(String property, boolean value){
        addSuperProperty(property,value);
        addPeopleProperty(property,value);
    }

    /**
     * Sets a new property for this user.
     * <p>
     * First, it will set a superProperty.
     * </p>
     * <p>
     * Second, it will set a people property.
     * </p>
     *
     * @param property name of the user property
     * @param value value of the user property
     */
    private void setProperty(String property, int value){
        addSuperProperty(property,value);
        addPeopleProperty(property,value);
    }

    /**
     * Sends a property for this user.
     * <p>
     * First, it will send a superProperty.
     * </p>
     * <p>
     * Second, it will increment by value in the people property.
     * </p>
     *
     * @param property name of the user property
     * @param value value of the user property
     */
    private void sendProperty(String property, String value){
        // The super property is sent, then the people value is incremented by value.
        sendSuperProperty(property, value);
        incrementPeopleProperty(property,value);

    }

    /**
     * Sends a property for this user.
     * <p>
     * First, it will send a superProperty.
     * </p>
     * <p>
     * Second, it will increment by value in the people property.
     * </p>
     *
     * @param property name of the user property
     * @param value value of the user property
     */
    private void sendProperty(String property, boolean value){
        sendSuperProperty(property, value);
        incrementPeopleProperty(property,value);
    }

    /**
     * Sends a property for this user.
     * <p>
     * First, it will send a superProperty.
     * </p>
     * <p>
     * Second, it will increment by value in the people property.
     * </p>
     *
     * @param property name of the user property
     * @param value value of the user property
     */
    private void sendProperty(String property, int value){
        sendSuperProperty(property, value);
        incrementPeopleProperty(property,value);
    }

    /**
     * Sends a super property for this user.
     *
     * @param property name of the user property
     * @param value value of the user property
     */
    private void sendSuperProperty(String property, String value){
        try {
            JSONObject props = new JSONObject();
            props.put(property, value);
            sendSuperProperties(props);
        } catch (JSONException ex) {
            Log.exception(ex);
        }
    }

    /**
     * Sends a super property for this user.
     *
     * @param property name of the user property
     * @param value value of the user property
     */
    private void sendSuperProperty(String property, boolean value){
        try {
            JSONObject props = new JSONObject();
            props.put(property, value);
            sendSuperProperties(props);
        } catch (JSONException ex) {
            Log.exception(ex);
        }
    }

    /**
     * Sends a super property for this user.
     *
     * @param property name of the user property
     * @param value value of the user property
     */
    private void sendSuperProperty(String property, int value){
        try {
            JSONObject props = new JSONObject();
            props.put(property, value);
            sendSuperProperties(props);
        } catch (JSONException ex) {
            Log.exception(ex);
        }
    }

    /**
     * Registers a super property for this user.
     *
     * @param property name of the user property
     * @param value value of the user property
     */
    private void addSuperProperty(String property, boolean value){
        try {
            JSONObject props = new JSONObject();
            props.put(property, value);
            registerSuperProperties(props);
        } catch(JSONException ex) {
            Log.exception(ex);
        }
    }

    /**
     * Registers a super property for this user.
     *
     * @param property name of the user property
     * @param value value of the user property
     */
    private void addSuperProperty(String property, int value){
        try {
            JSONObject props = new JSONObject();
            props.put(property, value);
            registerSuperProperties(props);
        } catch(JSONException ex) {
            Log.exception(ex);
        }
    }

    /**
     * Registers a super property for this user.
     *
     * @param property name of the user property
     * @param value value of the user property
     */
    private void addSuperProperty(String property, String value){
        try {
            JSONObject props = new JSONObject();
            // JSONObject.put throws JSONException for a null property name. That is logged and
            // nothing is registered.
            props.put(property, value);
            registerSuperProperties(props);
        } catch(JSONException ex) {
            Log.exception(ex);
        }
    }

    /**
     * Sets a people property for this user.
     *
     * @param property name of the user property
     * @param value value of the user property
     */
    private void addPeopleProperty(String property, boolean value){
        try {
            JSONObject props = new JSONObject();
            props.put(property, value);
            setPeopleProperties(props);
        } catch(JSONException ex) {
            Log.exception(ex);
        }
    }

    /**
     * Sets a people property for this user.
     *
     * @param property name of the user property
     * @param value value of the user property
     */
    private void addPeopleProperty(String property, int value){
        try {
            JSONObject props = new JSONObject();
            props.put(property, value);
            setPeopleProperties(props);
        } catch(JSONException ex) {
            Log.exception(ex);
        }
    }

    /**
     * Sets a people property for this user.
     *
     * @param property name of the user property
     * @param value value of the user property
     */
    private void addPeopleProperty(String property, String value){
        try {
            JSONObject props = new JSONObject();
            props.put(property, value);
            setPeopleProperties(props);
        } catch(JSONException ex) {
            Log.exception(ex);
        }
    }

    /**
     * Increments the property.
     *
     * @param property
     * @param value
     */
    private void incrementPeopleProperty(String property,String value){
        try {
            JSONObject props = new JSONObject();
            props.put(property, value);
            incrementPeopleProperties(props);
        } catch(JSONException ex) {
            Log.exception(ex);
        }
    }

    /**
     * Increments the property.
     *
     * @param property
     * @param value
     */
    private void incrementPeopleProperty(String property,int value){
        try {
            JSONObject props = new JSONObject();
            props.put(property, value);
            incrementPeopleProperties(props);
        } catch(JSONException ex) {
            Log.exception(ex);
        }
    }

    /**
     * Increments the property.
     *
     * @param property
     * @param value
     */
    private void incrementPeopleProperty(String property,boolean value){
        try {
            JSONObject props = new JSONObject();
            props.put(property, value);
            incrementPeopleProperties(props);
        } catch(JSONException ex) {
            Log.exception(ex);
        }
    }

    /*
        Mixpanel API Wrappers from here
     */

    /**
     * Registers super properties that will be sent with Mixpanel events.
     *
     * @param superProperties key-value pairs of the super properties
     */
    private void registerSuperProperties(JSONObject superProperties) {
        // The setting is re-read on every call, so switching mixpanelActivate takes effect
        // immediately without reinitialising.
        SettingsManager appPrefs = new SettingsManager(App.getAppContext());
        if(marketingEnabled == true && appPrefs.getConfigBoolean(PreferenceKeys.mixpanelActivate, false) && (mixpanel != null)) {
            mixpanel.registerSuperProperties(superProperties);
        }
    }

    /**
     * Sends super properties to Mixpanel.
     *
     * @param superProperties key-value pairs of the super properties
     */
    private void sendSuperProperties(JSONObject superProperties) {
        SettingsManager appPrefs = new SettingsManager(App.getAppContext());
        if(marketingEnabled == true && appPrefs.getConfigBoolean(PreferenceKeys.mixpanelActivate, false) && (mixpanel != null)) {
            mixpanel.registerSuperPropertiesOnce(superProperties);
        }
    }

    /**
     * Sets properties on the People record of the current user.
     *
     * @param properties a JSONObject containing the collection of properties you wish to apply
     * to the distinct id
     */
    private void setPeopleProperties(JSONObject properties) {
        SettingsManager appPrefs = new SettingsManager(App.getAppContext());
        if(marketingEnabled == true && appPrefs.getConfigBoolean(PreferenceKeys.mixpanelActivate, false) && (mixpanel != null)) {
            mixpanel.getPeople().set(properties);
        }
    }

    /**
     * Increments one or more properties of the People record of the current user.
     *
     * @param properties a JSONObject mapping string property names to increments
     */
    private void incrementPeopleProperties(JSONObject properties) {
        SettingsManager appPrefs = new SettingsManager(App.getAppContext());
        if(marketingEnabled == true && appPrefs.getConfigBoolean(PreferenceKeys.mixpanelActivate, false) && (mixpanel != null)) {
            mixpanel.getPeople().setOnce(properties);
        }
    }

    private void setPeopleProperty(String distinctKey, double value) {
        SettingsManager appPrefs = new SettingsManager(App.getAppContext());
        if(marketingEnabled == true && appPrefs.getConfigBoolean(PreferenceKeys.mixpanelActivate, false) && (mixpanel != null)) {
            mixpanel.getPeople().increment(distinctKey, value);
        }
    }



    /**
     * Tracks an event with the bundle values as event properties.
     *
     */
    @Override
    public void trackEvent(AnalyticsTracker.AnalyticsEvent event, Bundle bundle) {
        // The event is sent only when the setting is on and isValidEvent accepts it. A null bundle
        // makes keySet throw inside the outer try, so nothing is tracked.
        Log.i("MixpanelHelper","Track event " + event.getName() + " Bundle: " +  (bundle == null ? "null" : bundle));
        if(isEnabled() && isValidEvent(event,bundle))
        {
            try {
                JSONObject json = new JSONObject();
                Set<String> keys = bundle.keySet();

                // A failure on one key stops the loop, but the event is still sent with the keys
                // converted so far. A null value is one such case.
                try {
                    for (String id : keys) {
                        Object value = bundle.get(id);

                        // The type is chosen from the value's simple class name. Types other than
                        // Integer, Boolean, Long and String are logged and left out of the event.
                        if (value.getClass().getSimpleName().contains("Integer")) {
                                int data = bundle.getInt(id);
                                json.put(id, data);
                                Log.i("MixpanelHelper","Set in json key: \"" + id + "\" value: " + data);
                        } else if (value.getClass().getSimpleName().contains("Boolean")) {
                                boolean data = bundle.getBoolean(id);
                                json.put(id, data);
                                Log.i("MixpanelHelper", "Set in json key: \"" + id + "\" value: " + data);
                        } else if (value.getClass().getSimpleName().contains("Long")) {
                                Long data = bundle.getLong(id);
                                UserProperty prop = UserProperty.fromLabel(id);
                                // Long values of date properties are sent as formatted date
                                // strings, matching what fixMixpanelDates writes. Other Longs are
                                // sent as numbers.
                                if (prop != null && prop.isDate()) {
                                    String dataStr = CommonUtils.formatDate(data.longValue());
                                    json.put(id, dataStr);
                                    Log.i("MixpanelHelper", "Set in json key: \"" + id + "\" value: " + dataStr);
                                } else {
                                    json.put(id, data);
                                    Log.i("MixpanelHelper", "Set in json key: \"" + id + "\" value: " + data);
                                }
                        } else if (value.getClass().getSimpleName().contains("String")) {
                                String data = bundle.getString(id);
                                json.put(id, data);
                                Log.i("MixpanelHelper", "Set in json key: \"" + id + "\" value: " + data);
                        } else {
                                Log.i("MixpanelHelper", "Error: Unknown value to id: " + id + " and type: " + value.getClass().getName());
                        }
                    }
                } catch (Exception ex) {
                    Log.exception(ex);
                }

                mixpanel.track(event.getName(), json);

            } catch (Exception ex) {
                Log.exception(ex);
            }
        }
    }


    /**
     * These events never reach Mixpanel. EVENT_VIEW_FEATURE passes only when the feature is
     * exactly "Anti-theft", and the comparison is case-sensitive. For that event, a null params or
     * a missing feature string rejects the event.
     */
    private boolean isValidEvent(AnalyticsTracker.AnalyticsEvent event, Bundle params){
        boolean res = true;

        if (event == AnalyticsTracker.AnalyticsEvent.EVENT_PHONE_CONTROL_ADD_BLOCK ||
                event == AnalyticsTracker.AnalyticsEvent.EVENT_PHONE_CONTROL_CALL_BLOCKED ||
                event == AnalyticsTracker.AnalyticsEvent.EVENT_PRODUCT_NOTIFICATION_CLICKED ||
                event == AnalyticsTracker.AnalyticsEvent.EVENT_PRODUCT_NOTIFICATION_SHOWN ||
                (event == AnalyticsTracker.AnalyticsEvent.EVENT_VIEW_FEATURE &&
                (params == null || !"Anti-theft".equals(params.getString(AnalyticsTracker.UserProperty.PROPERTY_FEATURE.getLabel()))))
                ){
            res = false;
        }

        Log.d(TAG, "isValidEvent return with " + res + " for event: " + event.getName());


        return res;
    }

    private void removeSuperProperty(String name){
        SettingsManager appPrefs = new SettingsManager(App.getAppContext());
        if (marketingEnabled == true && appPrefs.getConfigBoolean(PreferenceKeys.mixpanelActivate, false) && mixpanel != null) {
            mixpanel.unregisterSuperProperty(name);
        }
    }

    /**
     * Sets again as date strings the date properties stored as numbers.
     */
    public void fixMixpanelDates(){
        // The client must already exist, or this call throws. Date properties stored as numbers
        // are rewritten as date strings. A property that is missing or already a non-numeric
        // string makes getInt throw, and the property is left unchanged.
        JSONObject props = mixpanel.getSuperProperties();
        if (props != null) {
            for (UserProperty prop : UserProperty.values()) {
                if (prop.isDate()) {
                    try {
                        long data = props.getInt(prop.getLabel());
                        if(data < 0){
                            // Values narrowed through setUserProperty(Long) may come back
                            // negative. The mask restores the unsigned 32-bit value, so -1 becomes
                            // 4294967295 and -2147483648 becomes 2147483648. High bits dropped by
                            // the narrowing cannot be recovered.
                            data = data & 0xFFFFFFFFL;
                        }
                        String strDate = CommonUtils.formatDate(data);
                        // Only a non-empty formatted date overwrites the stored value. It is
                        // written back both as a super property and as a people property.
                        if(strDate != null && !strDate.isEmpty()){
                            setProperty(prop.getLabel(), strDate);
                            Log.i(TAG, "fix Mixpanel dates: property fixed " + prop.getLabel() + " " +  strDate);
                        }
                    } catch ( Exception ex ){
                        Log.i(TAG, "fix Mixpanel dates: no need to fix " + prop.getLabel());
                    }
                }
            }
        }
    }
}
