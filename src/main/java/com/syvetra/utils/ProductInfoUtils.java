package com.syvetra.utils;

import android.content.Context;

import com.syvetra.corporatecommons.ConfigStore;
import com.syvetra.license.LicenseUtils;
import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.notifications.PandaNotifications;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.PcopUtils;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

public class ProductInfoUtils {

    public final static String TAG = "ProductInfo";

    // possible ways to buy license
    public enum BuyMode{
        IN_APP,     // buy in app
        WEBBROWSER  // buy in web browser
    }

    /**
     * Get the buy mode
     *
     * @return Buy mode
     */
    public static BuyMode getBuyMode( Context context ) {
        BuyMode buyMode = BuyMode.IN_APP;

        // get from white mark
        int buyModeType = WhiteMarkHelper.getInstance().getIntValue( IdsWhiteMark.HAS_BUY_MODE_TYPE );
        if ( buyModeType == WhiteMarkHelper.BUY_MODE_TYPE.WEBBROWSER.ordinal() ) {
            buyMode = BuyMode.WEBBROWSER;
        }

        return buyMode;
    } // end of getBuyMode

    /**
     * Get the stored product ID
     *
     * @param context
     * @return Product id
     */
    public static String getStoredProductId( Context context ) {
        SettingsManager settingsManager = new SettingsManager( context );
        return settingsManager.getConfigString( PreferenceKeys.productId, "" );
    } // end of getStoredProductId

    /**
     * Get the stored product secret
     *
     * @param context
     * @return Product secret
     */
    public static String getStoredProductSecret( Context context ) {
        SettingsManager settingsManager = new SettingsManager( context );
        return settingsManager.getConfigString( PreferenceKeys.productVersion, "" );
    } // end of getStoredProductSecret

    /**
     * Get the device identifier: the license email, or the stored antitheft
     * photo recipient addresses when no email is available
     *
     * @return the device identifier
     */
    public static String getProductIdentifier() {

        // get from license
        String sId = LicenseUtils.getInstance().getEmail( App.getAppContext() );

        // if no valid data was there, try to get data from antitheft
        if ( ( sId == null ) || ( sId.isEmpty() ) ) {
            SettingsManager settingsManager = new SettingsManager( App.getAppContext() );
            sId = settingsManager.getConfigString( PreferenceKeys.
                    antiTheftPhotoRecipientAddresses, "" );
        }

        return sId;
    } // end of getProductIdentifier

    /**
     * Get the customization id
     *
     * @return the customization id
     */
    public static String getCustomId() {
        SettingsManager settingsManager = new SettingsManager( App.getAppContext() );
        return settingsManager.getConfigString( PreferenceKeys.customizationId, "" );
    } // end of getCustomId

    /**
     * Set new customization id and, if analytics is enabled, update the custom id user property
     *
     * @param customId the customization id
     */
    public static void setCustomId( String customId ) {
        SettingsManager settingsManager = new SettingsManager( App.getAppContext() );
        settingsManager.setConfigString( PreferenceKeys.customizationId, customId );

        Log.d(TAG, "setCustomID: new customId: " + customId);

        if (MarketingAnalyticsManager.getInstance().isEnabled()) {
            MarketingAnalyticsManager.getInstance().setUserProperty(AnalyticsTracker.UserProperty.PROPERTY_CUSTOM_ID.getLabel(), customId);
        }
    } // end of setCustomId

    /**
     * Get the support notification ID. It could be different according to the product mode
     *
     * @param bStatus True: support mode enabled, False: otherwise
     * @return The support status notification ID
     */
    public static int getSupportNotificationId( boolean bStatus ) {

        int nNotificationId = 0;

        // is administrate over cloud?
        WhiteMarkHelper whiteMarkHelper = WhiteMarkHelper.getInstance();
        boolean bIsAdminoverCloud = false;
        if ( whiteMarkHelper.getIntValue(IdsWhiteMark.SUPPORT_MODE_TYPE) ==
                WhiteMarkHelper.SUPPORT_MODE_TYPE.ADMINISTRATE.ordinal() ) {
            bIsAdminoverCloud = true;
        }

        if ( bIsAdminoverCloud) {
            nNotificationId = ( ( bStatus )?
                    PandaNotifications.NotificationId.supportNotification_enabledID.getId() :
                    PandaNotifications.NotificationId.supportNotification_disabledID.getId() );
        } else {
            if ( bStatus ) {
                nNotificationId = PandaNotifications.NotificationId.supportNotification_retailID.getId();
            }
        }

        return nNotificationId;
    } // end of getSupportNotificationId

    /**
     * Get whether an integrator is active and controlling the device or not.
     *
     * @return True: integrator is active, False: otherwise
     */
    public static boolean isIntegratorActive() {
        boolean bIntegratorActive = false;
        WhiteMarkHelper whiteMarkHelper = WhiteMarkHelper.getInstance();

        int iMechanism = whiteMarkHelper.getIntValue(IdsWhiteMark.INTEGRATOR_MECHANISM);
        if ( iMechanism == WhiteMarkHelper.INTEGRATOR_MECHANISM_TYPE.PCOP.ordinal() )  {
            // PCOP
            bIntegratorActive = PcopUtils.isIntegrationEnabled();
        }
        else if ( iMechanism == WhiteMarkHelper.INTEGRATOR_MECHANISM_TYPE.AETHER.ordinal() )  {
            // Aether
            bIntegratorActive = ( ConfigStore.getFlag() );
        }

        return bIntegratorActive;
    } // end of isIntegratorActive

    /**
     * Get the integrator identifier to identify the device from the integrator point of view
     *
     * @return Integrator identifier
     */
    public static String getIntegratorIdentifier() {

        WhiteMarkHelper whiteMarkHelper = WhiteMarkHelper.getInstance();
        SettingsManager settingsManager = new SettingsManager( App.getAppContext() );

        String sIdentifier = "";
        if ( whiteMarkHelper.getIntValue(IdsWhiteMark.INTEGRATOR_MECHANISM) ==
                WhiteMarkHelper.INTEGRATOR_MECHANISM_TYPE.AETHER.ordinal() ) {
            // Aether mechanism. Get data from preferences.
            sIdentifier = settingsManager.getConfigString( PreferenceKeys.aetherGcmSenderId, "" );
        }
        else {
            sIdentifier = settingsManager.getConfigString( PreferenceKeys.gcmSenderId, "" );
        }

        return sIdentifier;
    } // end of getIntegratorIdentifier

    /**
     * migrateConfigStrings
     *
     * Copy the premium or generic server data to the active server keys. Empty values
     * leave the active keys unmodified.
     *
     * @param bIsHisecProduct True: use the premium keys, False: use the generic keys
     */
    public static void migrateConfigStrings( boolean bIsHisecProduct ) {

        SettingsManager settingsManager = new SettingsManager( App.getAppContext() );

        // Read current server data, and migrate it if necessary
        String sKdServer = "";
        String sSrfLogs = "";
        String sSrfOther = "";
        if ( bIsHisecProduct ) {
            sKdServer = settingsManager.getConfigString( PreferenceKeys.kdServerPremium, "" );
            sSrfLogs = settingsManager.getConfigString( PreferenceKeys.srfLogsPremium, "" );
            sSrfOther = settingsManager.getConfigString( PreferenceKeys.srfOtherPremium, "" );
        } else {
            sKdServer = settingsManager.getConfigString( PreferenceKeys.kdServerGeneric, "" );
            sSrfLogs = settingsManager.getConfigString( PreferenceKeys.srfLogsGeneric, "" );
            sSrfOther = settingsManager.getConfigString( PreferenceKeys.srfOtherGeneric, "" );
        }

        if ( ( sKdServer != null ) && ( !sKdServer.isEmpty() ) ) {
            settingsManager.setConfigString( PreferenceKeys.kdServer, sKdServer );
        }

        if ( ( sSrfLogs != null ) && ( !sSrfLogs.isEmpty() ) ) {
            settingsManager.setConfigString( PreferenceKeys.srfLogs, sSrfLogs );
        }

        if ( ( sSrfOther != null ) && ( !sSrfOther.isEmpty() ) ) {
            settingsManager.setConfigString( PreferenceKeys.srfOther, sSrfOther );
        }

    } // end of migrateConfigStrings
}
