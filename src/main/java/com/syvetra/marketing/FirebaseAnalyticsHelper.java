/*
 * Sends events and user properties to Firebase Analytics through a single lazily created instance.
 * The private constructor runs initialize once, which reads the white-mark flag into enabled, gets
 * the FirebaseAnalytics object and sets its user id to the installation UUID. Until initialized is
 * true, trackEvent and the property setters only log. trackEvent rewrites the event name and
 * copies its parameters through parseBundle before logging them. The property setters turn each
 * value into text and forward it only for a fixed set of labels, which parseGlobalPropertyId
 * renames.
 */
package com.syvetra.marketing;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAnalyticsHelper implements AnalyticsTracker {

    private static final String LOG_TAG = "FirebaseAnalyticsHelper";

    private static FirebaseAnalyticsHelper instance = null;

    /**
     * Set by initialize from FirebaseAnalytics.getInstance and used by trackEvent and
     * internalSetUserProperty.
     */
    private FirebaseAnalytics analytics;

    /**
     * Stays false until initialize reads the white-mark value.
     */
    private boolean enabled = false;

    /**
     * Set at the end of the first initialize call; later calls only log.
     */
    private boolean initialized = false;

    /**
     * Created lazily under the class lock. The constructor runs initialize, so the first call
     * reads the white-mark flag and sets the Firebase user id.
     */
    public static synchronized FirebaseAnalyticsHelper getInstance() {
        if (null == instance) {
            instance = new FirebaseAnalyticsHelper();
        }
        return instance;
    }

    private FirebaseAnalyticsHelper() {
        // The constructor is private, so getInstance is the only way to create the object, and
        // initialize runs during that first creation.
        this.initialize();
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void initialize() {
        if (!initialized) {
            Log.i(LOG_TAG, "Initialize");
            // This flag is checked only by trackEvent. User properties are sent whatever its
            // value.
            enabled = WhiteMarkHelper.getInstance().getBooleanValue(IdsWhiteMark.HAS_FIREBASE_ANALYTICS_ENGINE);
            Log.i(LOG_TAG, "Firebase analytics enabled:" + enabled);
            analytics = FirebaseAnalytics.getInstance(App.getAppContext());
            if (analytics != null) {
                String uuid = CommonUtils.getInstallationUuid(App.getAppContext());
                analytics.setUserId(uuid);
                Log.i(LOG_TAG, "initialize() -> Set user id: " + uuid);
            }
            initialized = true;
        } else {
            Log.i(LOG_TAG, "Already initialzed");
        }
    }

    @Override
    public void flush() {
        // Nothing to do.
    }

    @Override
    public void setUserId(String userId) {
        // Nothing to do.
    }

    @Override
    public void setUserProperty(String property, String value) {
        internalSetUserProperty(property, value);
    }

    @Override
    public void setUserProperty(String property, boolean value) {
        // Values become their text form, so true gives "true" and 42 gives "42", and Firebase
        // always receives a string.
        internalSetUserProperty(property, Boolean.toString(value));
    }

    @Override
    public void setUserProperty(String property, int value) {
        internalSetUserProperty(property, Integer.toString(value));
    }

    @Override
    public void setUserProperty(String property, Long value) {
        internalSetUserProperty(property, Long.toString(value));
    }

    @Override
    public void trackEvent(AnalyticsEvent eventName, Bundle properties) {
        // Two checks run in order: initialize must have finished, and then the white-mark flag
        // must be on. Otherwise only a log line is written.
        if (initialized) {
            if (isEnabled()) {

                String eventId = eventName.getName();
                Log.i(LOG_TAG, "TrackEvent with original eventName: " + eventId + " and original properties: " + ((properties == null) ? "null" : properties));
                // Spaces become underscores, so "Malware Removed Date" is sent as
                // "Malware_Removed_Date".
                String eventNameCut = eventId.toString().replace(" ", "_");
                // Names longer than 40 characters keep only their first 40, so a 45-character name
                // loses its last 5.
                if (eventNameCut.length() > 40) {
                    eventNameCut = eventNameCut.substring(0, 40);
                    Log.i(LOG_TAG, "trackEvent -> Cut string because the event id exceeded of 40 characters");
                }
                // A null Bundle comes back as null, so the event is logged with no parameters.
                Bundle propertyBundle = parseBundle(properties);
                Log.i(LOG_TAG, "TrackEvent with eventName: " + eventNameCut + " and properties: " + ((propertyBundle == null) ? "null" : propertyBundle));
                analytics.logEvent(eventNameCut, propertyBundle);
            } else {
                Log.i(LOG_TAG, "Firebase analytics not active");
            }
        } else {
            Log.i(LOG_TAG, "Error: Call trackEvent before initialized module");
        }
    }

    private void internalSetUserProperty(String property, String value) {
        if (initialized) {
            // Labels outside the allowed set are logged and dropped; only allowed labels are
            // renamed and sent.
            if (isValidGlobalPropertyId(property)) {
                String id = parseGlobalPropertyId(property);
                Log.i(LOG_TAG, "internalSetUserProperty with propertyId: \"" + id + "\" and value: " + value);
                analytics.setUserProperty(id, value);
            } else {
                Log.i(LOG_TAG, "internalSetUserProperty -> The propertyId is not valid to firebase: \"" + property + "\" and value: " + value);
            }

        } else {
            Log.i(LOG_TAG, "internalSetUserProperty -> Error: Call before initialized module");
        }
    }

    /**
     * Builds a new Bundle instead of changing the one passed in, and copies each entry under a
     * rewritten key.
     */
    private Bundle parseBundle(Bundle properties) {
        if (properties == null) {
            return null;
        }

        Bundle bundle = new Bundle();

        // Copies only values of known types; keys get underscores instead of spaces
        Map<String, String> progressItems = new HashMap<String, String>();

        for (String key : properties.keySet()) {

            String keyNameCut = key;
            // A key such as "Buy Source" becomes "Buy_Source", while the original key is still
            // used to read the value.
            if ( keyNameCut.contains(" ") )
            {
                keyNameCut = key.replace(" ", "_");
            }

            // Keys are cut to 40 characters
            if (keyNameCut.length() > 40) {
                keyNameCut = keyNameCut.substring(0, 40);
                Log.i(LOG_TAG, "parseBundle -> Cut string because the event id exceeded of 40 characters");
            }

            Object value = properties.get(key);

            Log.i(LOG_TAG, "parseBundle -> Remove space from bundle parameter. Original key: \"" + key + "\" new key: \"" + keyNameCut + "\"");

            try {

                // The type is chosen by the simple class name, tested in this order, and the value
                // is then cast. A null value, or a class whose name only contains one of these
                // words, throws inside the try; the exception is logged, that key is left out and
                // the loop goes on.
                if (value.getClass().getSimpleName().contains("Integer")) {
                    bundle.putInt(keyNameCut, (Integer) value);
                } else if (value.getClass().getSimpleName().contains("Boolean")) {
                    bundle.putBoolean(keyNameCut, (Boolean) value);
                } else if (value.getClass().getSimpleName().contains("String")) {
                    String valueCutt = (String) value;

                    if (valueCutt != null) {

                        // String values keep at most 100 characters, so a 130-character value is
                        // sent as its first 100.
                        if (valueCutt.length() > 100) {
                            valueCutt = valueCutt.substring(0, 100);
                            Log.i(LOG_TAG, "parseBundle -> Cut string because the event id exceeded of 40 characters");
                        }

                        bundle.putString(keyNameCut, valueCutt);
                    } else {
                        Log.i(LOG_TAG, "parseBundle -> ERROR parsing data. Is not String object");
                    }
                } else if (value.getClass().getSimpleName().contains("Float")) {
                    bundle.putFloat(keyNameCut, (Float) value);
                } else if (value.getClass().getSimpleName().contains("Double")) {
                    bundle.putDouble(keyNameCut, (Double) value);
                } else if (value.getClass().getSimpleName().contains("Long")) {
                    bundle.putLong(keyNameCut, (Long) value);
                } else if (value.getClass().getSimpleName().contains("Short")) {
                    bundle.putShort(keyNameCut, (Short) value);
                } else {
                    Log.i(LOG_TAG, "ERROR: Invalid parameter set. Name: " + value.getClass().getSimpleName() + " value: " + value.toString());
                }
            } catch (Exception e) {
                Log.exception(e);
            }

        }

        return bundle;
    }

    /**
     * Accepts exactly nine labels as user properties. Every other known label returns false, so
     * its value is never sent.
     */
    private boolean isValidGlobalPropertyId(String property) {
        boolean retVal = false;

        UserProperty userProperty = UserProperty.fromLabel(property);
        switch (userProperty) {
            case PROPERTY_REGISTERED_USER:
            case PROPERTY_ANTITHEFT_ACTIVE:
            case PROPERTY_ACTIVATION_TYPE:
            case PROPERTY_LICENSE_VERSION_TYPE:
            case PROPERTY_CUSTOM_ID:
            case PROPERTY_COMMERCIAL_NOTIFICATIONS_ACTIVE:
            case PROPERTY_LICENSE_STATUS:
            case PROPERTY_LICENSE_REMAINING_DAYS:
            case PROPERTY_LICENSE_PRODUCT_LICENSE_VERSION:
                retVal = true;
                break;
            default:
                retVal = false;
                break;
        }
        Log.i(LOG_TAG, "isValidGlobalPropertyId() return with " + retVal + " to id: \"" + property + "\"");
        return retVal;
    }

    /**
     * Maps a label to the name Firebase receives. Most labels only swap spaces for underscores, so
     * "License Remaining Days" becomes "License_Remaining_Days" (22 characters).
     */
    private String parseGlobalPropertyId(String propertyId) {

        UserProperty userProperty = UserProperty.fromLabel(propertyId);

        String retVal;
        switch (userProperty) {
            // With the default rule this would become "Commercial_Notifications_Active" (31
            // characters), which the cut below would shorten to "Commercial_Notifications". The
            // fixed name has 23 characters.
            case PROPERTY_COMMERCIAL_NOTIFICATIONS_ACTIVE:
                retVal = "Commercial_Notif_Active";
                break;
            // Likewise, the default rule would give "License_Product_License_Version" (31), cut to
            // "License_Product_License_", while "License_Product_Version" has 23.
            case PROPERTY_LICENSE_PRODUCT_LICENSE_VERSION:
                retVal = "License_Product_Version";
                break;
            case PROPERTY_LAST_APP_OPEN_DATE:
            case PROPERTY_LAST_INAPP_BUY_DATE:
                retVal = propertyId.replace(" ", "");
                break;
            case PROPERTY_LAST_ANTITHEFT_ACTIVATION_DATE:
                retVal = "Last_Antitheft_Act_Date";
                break;
            default:
                retVal = propertyId.replace(" ", "_");
                break;
        }

        // User property names are cut to 24 characters
        if (retVal.length() > 24) {
            retVal = retVal.substring(0, 24);
            Log.i(LOG_TAG, "parseGlobalPropertyId -> Cut string because the user property exceeded of 24 characters");
        }

        Log.i(LOG_TAG, "parseGlobalPropertyId() return with " + retVal + " original value is: \"" + propertyId + "\"");
        return retVal;
    }
}
