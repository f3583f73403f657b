/*
 * Fans analytics calls out to the Mixpanel and Firebase helpers through one process-wide instance,
 * skipping any helper that reports itself disabled. getInstance creates the instance. Its
 * initialization registers a local broadcast receiver, initializes both helpers and sets the user
 * id to the current registration id; the receiver sets the id again whenever an id-changed
 * broadcast arrives. trackEvent first passes each event through processEvent, which adds standard
 * fields to the bundle, sets related user properties through the overloaded setUserProperty
 * methods and keeps first-use flags and the scan count in SettingsManager. It then sends the
 * resulting bundle to each enabled helper.
 */
package com.syvetra.marketing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.syvetra.antitheft.AntitheftManager;
import com.syvetra.firebase.FirebaseCrashReporter;
import com.syvetra.firebase.FirebaseInstanceIDService;
import com.syvetra.license.LicenseUtils;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.ProductInfoUtils;
import com.syvetra.utils.SystemInfo;

public class MarketingAnalyticsManager implements AnalyticsTracker
{
    private static final String TAG = "MarketingAnalyticsManager";
    /**
     * Created lazily by getInstance and never cleared, so it lives for the rest of the process.
     */
    private static MarketingAnalyticsManager instance = null;
    /**
     * Guards initialize so the receiver is registered and the helpers initialized at most once per
     * instance, although both the constructor and getInstance call it.
     */
    private boolean initialized = false;
    /**
     * Null whenever no receiver is registered; registerReceiver and unregisterReceiver test it to
     * avoid registering twice or unregistering twice.
     */
    private MarketingAnalyticsManager.GenericReceiver receiver = null;

    /**
     * Holds the persisted first-use flags and the scan counter that processEvent reads and
     * updates.
     */
    private SettingsManager     settings = null;

    private MarketingAnalyticsManager()
    {
        settings = new SettingsManager(App.getAppContext());
        initialize();
    }

    /**
     * Synchronized so concurrent first calls cannot build two instances and register two
     * receivers. The initialize call after construction finds the flag already set and only logs.
     */
    public static synchronized MarketingAnalyticsManager getInstance()
    {
        if (instance == null)
        {
            instance = new MarketingAnalyticsManager();
            if (instance != null)
                instance.initialize();
        }
        return instance;
    }

    @Override
    public void initialize()
    {
        if (!initialized)
        {
            Log.i(TAG, "initialize modules");
            registerReceiver();
            MixpanelHelper.getInstance().initialize();
            FirebaseAnalyticsHelper.getInstance().initialize();
            // Runs after both helpers are initialized so each can accept the id; GenericReceiver
            // repeats the same call when the id changes.
            setUserId(FirebaseInstanceIDService.getRegistrationId());
            // Set last, so if any step above throws, a later call runs the whole sequence again.
            initialized = true;
        }
        else
        {
            Log.i(TAG, "already initialized");
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        // Undoes registerReceiver when the instance is finalized.
        unregisterReceiver();

    }

    @Override
    public void flush()
    {
        Log.i(TAG,"flush()");
        // Each helper is flushed only while it is enabled, so a disabled helper never receives a
        // flush.
        if (MixpanelHelper.getInstance().isEnabled())
        {
            MixpanelHelper.getInstance().flush();
        }

        if (FirebaseAnalyticsHelper.getInstance().isEnabled())
        {
            FirebaseAnalyticsHelper.getInstance().flush();
        }

    }

    @Override
    public boolean isEnabled()
    {
        // True if at least one helper is enabled; trackEvent and the property setters do not use
        // this and check each helper separately instead.
        boolean retVal = MixpanelHelper.getInstance().isEnabled() || FirebaseAnalyticsHelper.getInstance().isEnabled();
        Log.i(TAG,"isActive() return with: " + retVal);
        return retVal;
    }

    @Override
    public void setUserId(String userId)
    {
        // Unlike the property setters, this passes the id to both helpers with no enabled check
        // and no null check, so a null registration id is passed through as well.
        Log.i(TAG,"setGCMId() enter with: " + userId);
        MixpanelHelper.getInstance().setUserId(userId);
        FirebaseAnalyticsHelper.getInstance().setUserId(userId);

    }

    @Override
    public void setUserProperty(String property, String value)
    {
        Log.i(TAG,"addGlobalProperty() enter with property id: " + (property == null ? "null" : property) + " and value: " + (value == null ? "null" : value));

        // A null property or a null value sends nothing to either helper and is only logged.
        if ((property != null) && (value != null))
        {
            if (MixpanelHelper.getInstance().isEnabled())
            {
                MixpanelHelper.getInstance().setUserProperty(property, value);
            }

            if (FirebaseAnalyticsHelper.getInstance().isEnabled())
            {
                FirebaseAnalyticsHelper.getInstance().setUserProperty(property, value);
            }
        }
        else
            Log.i(TAG,"addGlobalProperty() ERROR: Invalid input data");
    }

    @Override
    public void setUserProperty(String property, boolean value)
    {
        Log.i(TAG,"addGlobalProperty() enter with property id: " + (property == null ? "null" : property) + " and value: " + value);

        // Only the name is checked, since a primitive boolean value cannot be null.
        if (property != null)
        {
            if (MixpanelHelper.getInstance().isEnabled())
            {
                MixpanelHelper.getInstance().setUserProperty(property, value);
            }

            if (FirebaseAnalyticsHelper.getInstance().isEnabled())
            {
                FirebaseAnalyticsHelper.getInstance().setUserProperty(property, value);
            }
        }
        else
            Log.i(TAG,"addGlobalProperty() ERROR: Invalid input data");
    }

    @Override
    public void setUserProperty(String property, int value)
    {
        Log.i(TAG,"addGlobalProperty() enter with property id: " + (property == null ? "null" : property) + " and value: " + value);

        if (property != null)
        {
            if (MixpanelHelper.getInstance().isEnabled())
            {
                // For labels marked as dates, Mixpanel gets a formatted UTC string instead of the
                // number, while Firebase below always receives the raw int.
                UserProperty userProperty = UserProperty.fromLabel(property);
                if ((userProperty != null) && (userProperty.isDate()))
                {
                    long seconds = value;
                    // Example: a value of -1 is masked to 4294967295 seconds, and -2147483648
                    // becomes 2147483648; non-negative values are used as they are.
                    if (seconds < 0)
                    {
                        // A negative value is read as an unsigned 32-bit number of seconds
                        seconds = (0xFFFFFFFFL & (long)value);
                    }
                    String dateStr = CommonUtils.formatDateTimeUtc(seconds);
                    MixpanelHelper.getInstance().setUserProperty(property, dateStr);

                    // Each date sent through this int overload is also reported to the crash
                    // reporter with its label and raw value.
                    FirebaseCrashReporter.logProductException("Mixpanel received date as int " + property + " " + value);

                }
                else
                    MixpanelHelper.getInstance().setUserProperty(property, value);
            }

            if (FirebaseAnalyticsHelper.getInstance().isEnabled())
            {
                FirebaseAnalyticsHelper.getInstance().setUserProperty(property, value);
            }
        }
        else
            Log.i(TAG,"addGlobalProperty() ERROR: Invalid input data");
    }

    @Override
    public void setUserProperty(String property, Long value)
    {
        Log.i(TAG,"addGlobalProperty() enter with property id: " + (property == null ? "null" : property) + " and value: " + value);

        if (property != null)
        {
            if (MixpanelHelper.getInstance().isEnabled())
            {
                UserProperty userProperty = UserProperty.fromLabel(property);
                // processEvent passes its boxed Long timestamps through this overload, so all of
                // its date properties take this path. For date labels the value is unboxed, so it
                // must not be null there.
                if ((userProperty != null) && (userProperty.isDate()))
                {
                    // Dates are sent to Mixpanel as formatted strings
                    long seconds = value;
                    String dateStr = CommonUtils.formatDateTimeUtc(seconds);
                    MixpanelHelper.getInstance().setUserProperty(property, dateStr);

                }
                else
                    MixpanelHelper.getInstance().setUserProperty(property, value);
            }

            if (FirebaseAnalyticsHelper.getInstance().isEnabled())
            {
                FirebaseAnalyticsHelper.getInstance().setUserProperty(property, value);
            }
        }
        else
            Log.i(TAG,"addGlobalProperty() ERROR: Invalid input data");
    }

    @Override
    public void trackEvent(AnalyticsEvent analyticsEvent, Bundle bundle)
    {
        Log.i(TAG,"trackEvent() enter with event id: " + analyticsEvent + " and bandle: " + bundle);

        // processEvent runs before the enabled checks, so persisted flags and counters are updated
        // even when both helpers are disabled. Any nested trackEvent calls it makes are sent
        // before this event.
        Bundle newBundle = processEvent(analyticsEvent, bundle);
        Log.i(TAG,"trackEvent() after process event id: " + analyticsEvent + " and bandle: " + newBundle);

        if (MixpanelHelper.getInstance().isEnabled())
        {
            MixpanelHelper.getInstance().trackEvent(analyticsEvent, newBundle);
        }

        if (FirebaseAnalyticsHelper.getInstance().isEnabled())
        {
            FirebaseAnalyticsHelper.getInstance().trackEvent(analyticsEvent, newBundle);
        }
    }

    private void registerReceiver()
    {


        // Only the first call registers; later calls do nothing until unregisterReceiver clears
        // the field. LocalBroadcastManager delivers only broadcasts sent through it within this
        // process.
        if (receiver == null)
        {
            // Create a set of intent filters with actions that will listened to get certain events
            IntentFilter filters = new IntentFilter();
            // GenericReceiver.onReceive matches the same action string, so the two must change
            // together.
            filters.addAction("com.syvetra.fcm.MESSAGE_FCM_ID_CHANGED");

            // Generic construction of the receiver
            receiver = new GenericReceiver();

            // Register the receiver for the filtered actions previously selected
            LocalBroadcastManager.getInstance(App.getAppContext()).registerReceiver(receiver, filters);

            Log.i(TAG, "registerReceivers: " +  super.getClass().getName() + " receiver registered");

        }
    }

    private void unregisterReceiver()
    {
        if (receiver != null)
        {
            LocalBroadcastManager.getInstance(App.getAppContext()).unregisterReceiver(receiver);
            // Clearing the field lets a later registerReceiver call register again.
            receiver = null;
        }
    }

    private Bundle processEvent(AnalyticsEvent event, Bundle bundle)
    {
        Bundle resultBundle = null;
        // Being a Long, this makes every date set below resolve to the setUserProperty(String,
        // Long) overload, where date labels are formatted for Mixpanel.
        Long currentSeconds = CommonUtils.getCurrentTimeSeconds();

        // A non-null bundle is modified in place and returned, so the caller's own bundle gains
        // the added keys.
        if (bundle == null)
            resultBundle = new Bundle();
        else
            resultBundle = bundle;

        // Every event gets the current time under the date key, including events the switch does
        // not list. The time is read again here, so it can differ from currentSeconds by the gap
        // between the two reads.
        resultBundle.putLong(UserProperty.PROPERTY_DATE.getLabel(), CommonUtils.getCurrentTimeSeconds());

        switch (event)
        {
            case EVENT_APP_STARTED:
            {
                // The full first-use profile is sent only while this flag is false. The flag is
                // set at the end of the block, so if a call above throws, the next app start sends
                // the profile again.
                if (!settings.getConfigBoolean(PreferenceKeys.mixpanelFirstAppUsageSent,false))
                {
                    // Usage / Recurrence
                    setUserProperty(UserProperty.PROPERTY_USAGE.getLabel(), "First");

                    setUserProperty(UserProperty.PROPERTY_FIRST_APP_INIT_DATE.getLabel(), currentSeconds);

                    // Usage / Count of scans
                    int scanCount =  settings.getConfigInt(PreferenceKeys.mixpanelNumberOfScans, 0);
                    // scanCount is an int, so this goes through the int overload; on first use it
                    // reports whatever count EVENT_USED_FEATURE_SCAN has already stored.
                    setUserProperty(UserProperty.PROPERTY_COUNT_OF_SCANS.getLabel(), scanCount);

                    // Registered User
                    if (LicenseUtils.getInstance().isRegisteredUser(App.getAppContext()))
                    {
                        setUserProperty(UserProperty.PROPERTY_REGISTERED_USER.getLabel(), true);
                        setUserProperty(UserProperty.PROPERTY_REGISTRATION_METHOD.getLabel(), "Email");
                        setUserProperty(UserProperty.PROPERTY_REGISTRATION_DATE.getLabel(), currentSeconds);

                    }
                    else
                        setUserProperty(UserProperty.PROPERTY_REGISTERED_USER.getLabel(), false);

                    boolean usingAntitheft = AntitheftManager.getInstance().isActive();
                    setUserProperty(UserProperty.PROPERTY_ANTITHEFT_ACTIVE.getLabel(), (usingAntitheft));

                    // User Properties / Activation Type
                    setUserProperty(UserProperty.PROPERTY_ACTIVATION_TYPE.getLabel(), ProductInfoUtils.getStoredProductId(App.getAppContext()));

                    // User Properties / License Version Type
                    setUserProperty(UserProperty.PROPERTY_LICENSE_VERSION_TYPE.getLabel(), LicenseUtils.getInstance().getLicenseVersion(App.getAppContext()).ordinal());

                    // User Properties / CustomID
                    setUserProperty(UserProperty.PROPERTY_CUSTOM_ID.getLabel(), ProductInfoUtils.getCustomId());


                    settings.setConfigBool(PreferenceKeys.mixpanelFirstAppUsageSent,true);
                }
                else
                {
                    // Usage / Recurrence
                    setUserProperty(UserProperty.PROPERTY_USAGE.getLabel(), "Recurring");

                    setUserProperty(UserProperty.PROPERTY_LAST_APP_OPEN_DATE.getLabel(), currentSeconds);
                }
                // Days using product
                int days = CommonUtils.getDaysUsingProduct();
                // -1 means the number of days is not available; the key is then left out rather
                // than sent as -1. The buy, purchase-completed and welcome-button events handle it
                // the same way.
                if (days != -1)
                    resultBundle.putLong(UserProperty.PROPERTY_DAYS_USING_PRODUCT.getLabel(), (long) days);


                // User Properties / Culture / Language
                setUserProperty(UserProperty.PROPERTY_CULTURE.getLabel(), SystemInfo.getLocaleTag());

                break;
            }

            // User Properties / Registration Method
            case EVENT_REGISTRATION_COMPLETED:
            {
                // The method comes from the caller's bundle; when it is absent, getString returns
                // null and the String overload sends nothing for it, while the registration date
                // is still set.
                setUserProperty(UserProperty.PROPERTY_REGISTRATION_METHOD.getLabel(), resultBundle.getString(UserProperty.PROPERTY_REGISTRATION_METHOD.getLabel()));
                setUserProperty(UserProperty.PROPERTY_REGISTRATION_DATE.getLabel(), currentSeconds);

                break;
            }

            // Feature
            case EVENT_VIEW_FEATURE:
            {
                String feature = resultBundle.getString(UserProperty.PROPERTY_FEATURE.getLabel());
                resultBundle.putString(UserProperty.PROPERTY_FEATURE.getLabel(), feature);
                break;
            }

            // Antitheft Activation Date
            case EVENT_ANTITHEFT_ACTIVATED:
            {
                setUserProperty(UserProperty.PROPERTY_LAST_ANTITHEFT_ACTIVATION_DATE.getLabel(), currentSeconds);
                break;
            }

            // Activation Start Date
            case EVENT_ACTIVATION_STARTED:
            {
                setUserProperty(UserProperty.PROPERTY_ACTIVATION_START_DATE.getLabel(), currentSeconds);
                break;
            }

            // Activation Complete Date
            case EVENT_ACTIVATION_COMPLETED:
            {
                setUserProperty(UserProperty.PROPERTY_ACTIVATION_COMPLETE_DATE.getLabel(), currentSeconds);
                break;
            }

            // User Properties / Used Scan Feature
            case EVENT_USED_FEATURE_SCAN:
            {

                // User Properties / First Scan Date
                if (!settings.getConfigBoolean(PreferenceKeys.mixpanelFirstScanUsedSent,false))
                {
                    // The first scan date is sent once; the flag written next stops later scans
                    // from sending it again.
                    setUserProperty(UserProperty.PROPERTY_FIRST_SCAN_DATE.getLabel(), currentSeconds);
                    settings.setConfigBool(PreferenceKeys.mixpanelFirstScanUsedSent, true);
                }

                // User Properties / Scan Date (every scan)
                if (resultBundle != null)
                {
                    // Added to the event bundle on every scan, rather than set as a user property.
                    resultBundle.putLong(UserProperty.PROPERTY_CURRENT_SCAN_DATE.getLabel(), currentSeconds);
                }

                // User Properties / Count of Scans
                int scanCount = settings.getConfigInt(PreferenceKeys.mixpanelNumberOfScans,0);
                // Example: a stored count of 4 becomes 5, is saved, and then 5 is sent as the user
                // property.
                scanCount++;
                settings.setConfigInt(PreferenceKeys.mixpanelNumberOfScans, scanCount);
                setUserProperty(UserProperty.PROPERTY_COUNT_OF_SCANS.getLabel(),scanCount);
            }

            break;
            // User Properties / Used Antitheft Feature
            case EVENT_USED_FEATURE_ANTITHEFT:
            {

                if (!settings.getConfigBoolean(PreferenceKeys.mixpanelFirstAntiTheftUsedSent,false))
                {
                    // Sent once, guarded by its own flag; the last-use date below is sent on every
                    // antitheft event, including the first.
                    setUserProperty(UserProperty.PROPERTY_FIRST_ANTITHEFT_USE_DATE.getLabel(), currentSeconds);
                    settings.setConfigBool(PreferenceKeys.mixpanelFirstAntiTheftUsedSent, true);
                }

                setUserProperty(UserProperty.PROPERTY_LAST_ANTITHEFT_USE_DATE.getLabel(), currentSeconds);
                String feature = resultBundle.getString(UserProperty.PROPERTY_ANTITHEFT_FEATURE.getLabel());
                resultBundle.putString(UserProperty.PROPERTY_ANTITHEFT_FEATURE.getLabel(), feature);
                break;
            }


            case EVENT_USED_FEATURE_BUY:
            {
                // User Properties / First Buy Date (only the first time)
                if (!settings.getConfigBoolean(PreferenceKeys.mixpanelFirstBuyUsedSent,false))
                {
                    // The nested trackEvent gets a null bundle and goes through processEvent
                    // again. That event falls to the default case, so it only gains the date key,
                    // and it reaches the helpers before this buy event does.
                    getInstance().trackEvent(AnalyticsEvent.EVENT_FIRST_BUY_DATE, null);
                    setUserProperty(UserProperty.PROPERTY_FIRST_BUY_DATE.getLabel(), currentSeconds);
                    settings.setConfigBool(PreferenceKeys.mixpanelFirstBuyUsedSent, true);
                }

                if (resultBundle != null)
                {
                    int days = CommonUtils.getDaysUsingProduct();
                    if (days != -1)
                        resultBundle.putLong(UserProperty.PROPERTY_DAYS_USING_PRODUCT.getLabel(), (long) days);
                }

                // User Properties / Last Buy Date (every overall buy)
                getInstance().trackEvent(AnalyticsEvent.EVENT_LAST_BUY_DATE, null);
                // Together with the nested EVENT_LAST_BUY_DATE event just above, this runs on
                // every buy, so a first buy produces both the first and the last buy-date events.
                setUserProperty(UserProperty.PROPERTY_LAST_BUY_DATE.getLabel(), currentSeconds);
                resultBundle.putString(UserProperty.PROPERTY_BUY_SOURCE.getLabel(), resultBundle.getString(UserProperty.PROPERTY_BUY_SOURCE.getLabel()));

                break;
            }


            // User Properties / Usage / Used Buy In App Feature
            // User Properties / First Inapp Buy Date (only the first time)
            // User Properties / Last Inapp Buy Date (every inapp buy)
            case EVENT_USED_FEATURE_BUY_INAPP:
            {
                // Follows the same first/last pattern as EVENT_USED_FEATURE_BUY, but uses its own
                // flag, so the in-app first-buy marker is tracked apart from the general one.
                if (!settings.getConfigBoolean(PreferenceKeys.mixpanelFirstInAppBuyUsedSent,false))
                {
                    getInstance().trackEvent(AnalyticsEvent.EVENT_FIRST_INAPP_BUY_DATE, null);
                    setUserProperty(UserProperty.PROPERTY_FIRST_INAPP_BUY_DATE.getLabel(), currentSeconds);
                    settings.setConfigBool(PreferenceKeys.mixpanelFirstInAppBuyUsedSent, true);
                }

                getInstance().trackEvent(AnalyticsEvent.EVENT_LAST_INAPP_BUY_DATE, null);
                setUserProperty(UserProperty.PROPERTY_LAST_INAPP_BUY_DATE.getLabel(), currentSeconds);
                resultBundle.putString(UserProperty.PROPERTY_BUY_SOURCE.getLabel(), resultBundle.getString(UserProperty.PROPERTY_BUY_SOURCE.getLabel()));
                int days = CommonUtils.getDaysUsingProduct();
                if (days != -1)
                    resultBundle.putLong(UserProperty.PROPERTY_DAYS_USING_PRODUCT.getLabel(), (long) days);

                break;
            }

            case EVENT_INAPP_PURCHASE_STARTED:
            {
                String pr =  resultBundle.getString(UserProperty.PROPERTY_PRODUCTREF.getLabel());
                resultBundle.putString(UserProperty.PROPERTY_PRODUCTREF.getLabel(), pr);

                break;
            }

            case EVENT_INAPP_PURCHASE_CANCELLED:
            {
                String pr =  resultBundle.getString(UserProperty.PROPERTY_PRODUCTREF.getLabel());
                resultBundle.putString(UserProperty.PROPERTY_PRODUCTREF.getLabel(), pr);
                break;
            }

            case EVENT_INAPP_PURCHASE_COMPLETED:
            {
                String pr =  resultBundle.getString(UserProperty.PROPERTY_PRODUCTREF.getLabel());
                resultBundle.putString(UserProperty.PROPERTY_PRODUCTREF.getLabel(), pr);

                int days = CommonUtils.getDaysUsingProduct();
                if (days != -1)
                    resultBundle.putLong(UserProperty.PROPERTY_DAYS_USING_PRODUCT.getLabel(), (long) days);

                break;
            }

            // MarketingNotificationService sends this event with the campaign id in the bundle
            // when it has one.
            case EVENT_NOTIFICATION_CLICKED:
            {
                String cId =  resultBundle.getString(UserProperty.PROPERTY_CAMPAIGN_ID.getLabel());
                if (cId != null)
                {
                    resultBundle.putString(UserProperty.PROPERTY_CAMPAIGN_ID.getLabel(), cId);
                }
                break;
            }

            case EVENT_NOTIFICATION_RECEIVED:
            {
                String cId =  resultBundle.getString(UserProperty.PROPERTY_CAMPAIGN_ID.getLabel());
                if (cId != null)
                {
                    resultBundle.putString(UserProperty.PROPERTY_CAMPAIGN_ID.getLabel(), cId);
                }
                break;
            }

            case EVENT_WELCOME_BUTTON_CLICKED:
            {
                String action =  resultBundle.getString(UserProperty.PROPERTY_BUTTON.getLabel());
                if (action != null)
                {
                    resultBundle.putString(UserProperty.PROPERTY_BUTTON.getLabel(), action);
                }

                int days = CommonUtils.getDaysUsingProduct();
                if (days != -1)
                    resultBundle.putLong(UserProperty.PROPERTY_DAYS_USING_PRODUCT.getLabel(), (long) days);

                break;
            }

            // Events not listed here, including the nested buy-date events, pass through with only
            // the date key added.
            default:
                break;
        }

        return resultBundle;
    }

    /**
     * A non-static inner class, so onReceive can call setUserId on the instance that registered
     * it.
     */
    public class GenericReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i(TAG, "GenericReceiver: " + super.getClass().getName() + " onReceive ");

            String action = intent.getAction();
            Log.i(TAG, "GenericReceiver: " + super.getClass().getName() +  " action: " + action);
            // Analyze received intent action to call desired handler
            if (action.compareTo("com.syvetra.fcm.MESSAGE_FCM_ID_CHANGED") == 0)
            {
                // Reads the registration id again rather than taking it from the intent, and
                // passes it to both helpers.
                MarketingAnalyticsManager.this.setUserId(FirebaseInstanceIDService.getRegistrationId());

            }
            else
                Log.i(TAG, "GenericReceiver: " + super.getClass().getName() +  " unknown intent " + action);
        }
    }
}
