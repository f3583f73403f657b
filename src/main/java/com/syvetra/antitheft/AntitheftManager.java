package com.syvetra.antitheft;

import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.syvetra.corporatecommons.ModulesBase;
import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.notifications.PandaNotifications;
import com.syvetra.pandaav.SettingsKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;
import com.syvetra.wear.WearHelper;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

/**
 * Singleton antitheft module built on ModulesBase with its whitemark flag, active and visible
 * settings keys, and inventory-changed message action.
 */
public class AntitheftManager extends ModulesBase {
    private static final String TAG = "AntitheftManager";
    public static final String ANCHOR_ACTIVATION_INTENT_ACTION = "com.syvetra.antitheft.ANTITHEFT_ANCHOR_ACTIVATION_INTENT";
    public static final String ANCHOR_STATE_EXTRA = "com.syvetra.antitheft.ANCHOR_STATE_EXTRA";

    private static AntitheftManager instance;

    private AntitheftManager() {
        super(IdsWhiteMark.HAS_ANTITHEFT,
                SettingsKeys.ANTITHEFT_ACTIVE,
                SettingsKeys.ANTITHEFT_VISIBLE,
                "com.syvetra.antitheft.MESSAGE_ANTITHEFT_INVENTORY_CHANGED");

        // The messaging-id change is broadcast locally, so its receiver is registered here.
        LocalBroadcastManager.getInstance(App.getAppContext()).registerReceiver(new AntitheftManagerReceiver(),
                new IntentFilter("com.syvetra.fcm.MESSAGE_FCM_ID_CHANGED"));
    }

    /**
     * Creates and initializes the single instance on first use; synchronized so two threads cannot
     * both build and initialize it.
     */
    public synchronized static AntitheftManager getInstance() {
        if (instance == null) {
            instance = new AntitheftManager();
            instance.initialize();
        }

        return instance;
    }

    /**
     * Base handling runs first; each step below then reads isActive() again instead of caching it.
     */
    @Override
    public void onChange() {

        // add user property with antitheft actived status
        super.onChange();
        MarketingAnalyticsManager.getInstance().setUserProperty(AnalyticsTracker.UserProperty.PROPERTY_ANTITHEFT_ACTIVE.getLabel(),
                this.isActive());

        // Passes the current active state so location checking follows activation.
        DeviceLocationManager.scheduleLocationCheck(App.getAppContext(), this.isActive());

        // Let wear refresh its state
        WearHelper.getInstance().sendReloadRequest();

        if (this.isActive()) {

            SettingsManager modulesSettingsManager = new SettingsManager(App.getAppContext());
            // Only ever set to true here, so it stays true after later deactivation.
            modulesSettingsManager.setConfigBool(SettingsKeys.ANTITHEFT_ACTIVATED_ONCE, true);

            MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_ANTITHEFT_ACTIVATED, null);
        }
    }

    public boolean isUserConfigAllowed() {
        boolean ret = false;
        WhiteMarkHelper whiteMarkHelper = WhiteMarkHelper.getInstance();

        // Allowed only when the module is visible and the whitemark does not use external
        // policies.
        if (isVisible() == true
                && (whiteMarkHelper.getBooleanValue(IdsWhiteMark.USE_EXTERNAL_POLICIES)) == false) {
            ret = true;
        }
        Log.d(TAG, "isAntitheftConfigUserConfigAllowed: " + ret + " Using external policies: " + whiteMarkHelper.getBooleanValue(IdsWhiteMark.USE_EXTERNAL_POLICIES));
        return ret;
    }

    public static WhiteMarkHelper.ANTITHEFT_MODE hasChangedCacheValues() {
        WhiteMarkHelper whiteMarkHelper = WhiteMarkHelper.getInstance();
        // Antitheft mode configured in the white mark
        int antitheftModeSupported = whiteMarkHelper.getIntValue(IdsWhiteMark.ANTITHEFT_MODE);
        // The stored int is used as an ordinal; a value outside 0..values().length-1 throws
        // ArrayIndexOutOfBoundsException.
        return WhiteMarkHelper.ANTITHEFT_MODE.values()[antitheftModeSupported];
    }

    public static boolean isAnchorEnabled() {
        SettingsManager modulesSettingsManager = new SettingsManager(App.getAppContext());
        // False when the anchor setting was never stored.
        return modulesSettingsManager.getConfigBoolean(SettingsKeys.ANCHOR_ENABLED, false);
    }

    public static void setAnchorEnabled(boolean value)
    {
        // Read before writing so a real change can be detected below.
        boolean currentEnabled = AntitheftManager.isAnchorEnabled();
        SettingsManager modulesSettingsManager = new SettingsManager(App.getAppContext());
        modulesSettingsManager.setConfigBool(SettingsKeys.ANCHOR_ENABLED, value);

        // Storing the same value again sends no reload, broadcast or notification.
        if (currentEnabled != value)
        {
            // Whenever the anchor state changes, we delegate to wear so that it can refresh his state
            WearHelper.getInstance().sendReloadRequest();

            // Notify config change
            Intent intent = new Intent();

            intent.setAction(ANCHOR_ACTIVATION_INTENT_ACTION);
            intent.putExtra(ANCHOR_STATE_EXTRA, value);

            // Only receivers in this process get it; the extra carries the new boolean state.
            LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);

            // Nothing is shown when the anchor is disabled.
            if (value) {
                //Show the anchor notification
                PandaNotifications.showAnchorNotification(App.getAppContext());
            }
        }
    }

    /**
     * Anti-theft has to be activated through the activation wizard before the features built on it
     * (motion alert) are used: true while the module is available (white mark and license).
     */
    public boolean isActivationRequired() {
        return isAvailable();
    }

    /**
     * The motion alert relies on anti-theft being active.
     */
    public boolean isMotionAlertReady() {
        return isActive();
    }

    /**
     * Switches the motion alert module on or off.
     */
    public void setMotionAlertEnabled(boolean value) {
        MotionAlertModule.getInstance().setConfiguration(value);
    }

    /**
     * True once the white mark and the license make anti-theft available.
     */
    public boolean isAntitheftAvailable() {
        return isAvailable();
    }

    /**
     * True when anti-theft was activated once and the user has switched it off since.
     */
    public boolean isDisabledByUser() {
        SettingsManager modulesSettingsManager = new SettingsManager(App.getAppContext());
        return modulesSettingsManager.getConfigBoolean(SettingsKeys.ANTITHEFT_ACTIVATED_ONCE, false)
                && !isConfigEnabled();
    }

    /**
     * Applies the uninstall protection (device admin) state: turning it off removes the admin,
     * turning it on while the admin is missing asks the user for it through the notification. The
     * stored flag then follows the admin state.
     */
    public void setAntiUninstallEnabled(boolean value) {
        boolean adminActive = DeviceAdminManager.isAdminActive();
        Log.d(TAG, "setAntiUninstallEnabled: " + value + " admin active: " + adminActive);
        if (!value && adminActive) {
            DeviceAdminManager.removeAdmin();
        } else if (value && !adminActive) {
            PandaNotifications.showAntitheftConfigNotification(App.getAppContext(),
                    PandaNotifications.NotificationId.antitheftConfigNotification_DevAdminID.getId());
        }
        DeviceAdminManager.refreshAdminState();
    }

    /**
     * Checks whether the myDevices account is bound
     *
     * @return return true if the myDevices account remains bound, false otherwise
     */
    public static boolean isAccountBound() {
        // A new client is created on every call.
        ServiceBrokerClient serviceBrokerClient = new ServiceBrokerClient();

        boolean antitheftEnabled = serviceBrokerClient.isActive();

        Log.d(TAG, "Is the myDevices Account bound? " + (antitheftEnabled ? "yes" : "no"));

        return antitheftEnabled;
    }

}
