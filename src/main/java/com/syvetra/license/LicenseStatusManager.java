/*
 * Lazily created singleton that computes the license status and reacts to product-id setting
 * changes. getLicenseStatus may run expiration control and a MyAccount refresh before asking
 * LicenseUtils whether the license has expired, so the answer reflects any update those calls
 * make. refreshLicenseStatusAsync hands the work to a LicenseCheckTask, with this instance as the
 * provider. The constructor registers the instance as listener for PreferenceKeys.productId, and
 * onItemChangeCallback migrates config strings for two specific product ids.
 */
package com.syvetra.license;

import android.content.Context;

import com.syvetra.myaccount.MyAccountWs;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;
import com.syvetra.utils.ProductInfoUtils;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

/**
 * @brief Implementation of the LicenseStatusProvider interface.
 */
public class LicenseStatusManager implements LicenseStatusProvider, SettingsManager.OnItemChange{

    private static final String TAG = "LicenseStatusManager";

    private SettingsManager settings = null;

    private static LicenseStatusManager instance = null;
    private LicenseStatusManager() {
        settings = new SettingsManager(App.getAppContext());
        registerSettingsListener();
    }

    /**
     * Return the instance
     */
    public static synchronized LicenseStatusManager getInstance()
    {
        if (instance == null) {
            instance = new LicenseStatusManager();
        }
        return instance;
    }

    private void registerSettingsListener() {
        SettingsManager settingsManager;
        settingsManager = new SettingsManager(App.getAppContext());
        settingsManager.addListener(PreferenceKeys.productId, this);
    }

    @Override
    public LicenseStatus getLicenseStatus(Context context, boolean forceLicenseUpdate) {
        // Only EXPIRED or VALID can come back from this method: the starting value is overwritten
        // on both branches below, and NOT_ACTIVATED is never returned.
        LicenseStatus retValue = LicenseStatus.LICENSE_STATUS_VALID;
        WhiteMarkHelper m = WhiteMarkHelper.getInstance();

        //Check the activation first
        if ((LicenseUtils.getInstance().isActivated(context)) && (m.getBooleanValue(IdsWhiteMark.HAS_EXPIRATION_CONTROL))) {
            LicenseUtils.getInstance().doExpirationControl(context, forceLicenseUpdate);
        }

        if (LicenseUtils.getInstance().hasMyAccount(context) && LicenseUtils.getInstance().hasLicenseKey(context)) {
            Log.d(TAG, "getLicenseStatus: Refreshing MyAccount data.");
            MyAccountWs.doUpdateData(context, forceLicenseUpdate, false);
        }

        //Then check if is expired
        if (LicenseUtils.getInstance().isExpired(context)) {
            Log.d(TAG, "getLicenseStatus: License expired!");
            retValue = LicenseStatus.LICENSE_STATUS_EXPIRED;

        } else {
            Log.d(TAG, "getLicenseStatus: License valid!");
            retValue = LicenseStatus.LICENSE_STATUS_VALID;
        }

        return retValue;
    }

    @Override
    public boolean refreshLicenseStatusAsync(Context c, LicenseCallback LicenseCallback, Object data, boolean forceLicenseUpdate) {
        // Returns true as soon as the task is started, before any result reaches the callback.
        new LicenseCheckTask(c, this, data, forceLicenseUpdate).execute(LicenseCallback);

        return true;
    }

    @Override
    public void onItemChangeCallback(String key, Object oldValue, Object newValue) {
        long prefProductId;
        // The key and values passed in are ignored; the stored product id is read again,
        // defaulting to 0. For example, 4052 calls migrateConfigStrings(false), while 0 or any id
        // other than 4051 and 4052 does nothing.
        prefProductId = settings.getConfigLong(PreferenceKeys.productId, 0);
        if(prefProductId == 4051L){
            ProductInfoUtils.migrateConfigStrings(true);
        } else if(prefProductId == 4052L){
            ProductInfoUtils.migrateConfigStrings(false);
        }
    }

}
