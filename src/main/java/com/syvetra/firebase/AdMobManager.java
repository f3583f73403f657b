package com.syvetra.firebase;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

/**
 * This class is a singleton to manage the ad mod banners and the remote config parameters.
 */
public class AdMobManager
{
    //region Constants and attributes
    private static final String TAG = "AdMobManager";
    private static AdMobManager instance  = null;


    //endregion

    //region Singleton initialization methods
    /**
     * Get the singleton instance
     * @return The singleton instance
     */
    public static synchronized AdMobManager getInstance() {
        // The instance is created lazily under the class lock. initialize currently does nothing.
        if(instance  == null) {
            instance = new AdMobManager();
            if(instance != null) {
                instance.initialize();
            }
        }

        return instance;
    }


    /**
     * Constructor for singleton class
     */
    private AdMobManager() {

    }

    /**
     * Method to initialize the manager.
     */
    public void initialize(){
    }
    //endregion

    //region Utils methods
    /**
     * Method to check if Ads are enabled.
     * @return TRUE if ads are enabled, FALSE in other case.
     */
    public boolean isEnabled(){
        boolean returnValue = false;
        // Ads need both the remote flag and the whitemark. Reading the flag here also triggers
        // RemoteConfigManager change notifications.
        boolean statusFromConfig  = RemoteConfigManager.getInstance().getBoolean("advertising_enabled", false);
        boolean statusFromWhiteMark = WhiteMarkHelper.getInstance().isAvailable(IdsWhiteMark.HAS_ADMOB);
        Log.i(TAG, "isEnabled() ConfigStatus: "+statusFromConfig+" WhiteMarkStatus: "+statusFromWhiteMark);

        if (statusFromConfig && statusFromWhiteMark) {
            returnValue = true;
        }
        Log.i(TAG, "isEnabled() return with: "+returnValue);
        return returnValue;
    }

    //endregion

    //region Factory methods
    /**
     * Factory method to create a banner.
     * @param idInAppSettings The id of the elements used to set from back end.
     * @param adSize The banner's size.
     * @return The banner or null if ads are disabled.
     */
    public AdView createBanner(String idInAppSettings, AdSize adSize)
    {
        Log.i(TAG, "createBanner() -> ENTER with id: "+idInAppSettings);

        AdView returnValue = null;
        SettingsManager settingsManager = new SettingsManager(App.getAppContext());
        // The ad unit id comes from app settings under the given key. Only a null value prevents
        // creating the ad.
        String id = settingsManager.getConfigString(idInAppSettings, null);

        if ((id != null) && (getInstance().isEnabled())) {
            // The banner is built with the application context, unlike the interstitial, which
            // uses the caller's activity.
            returnValue = new AdView(App.getAppContext());
            returnValue.setAdUnitId(id);
            returnValue.setAdSize(adSize);

            AdRequest adRequest = new AdRequest.Builder().build();
            // loadAd works asynchronously, so the returned view may not yet hold an ad.
            returnValue.loadAd(adRequest);
        }
        return returnValue;
    }

    /**
     * Factory method to create an interstitial ad.
     * @param idInAppSettings The id of the elements used to set from back end.
     * @param activity The activity that triggers the ad.
     * @return The interstitial ad or null if ads are disabled.
     */
    public InterstitialAd createInterstitialAd(String idInAppSettings, Activity activity)
    {
        Log.i(TAG, "createInterstitialAd() -> ENTER with id: "+idInAppSettings);

        InterstitialAd returnValue = null;
        SettingsManager settingsManager = new SettingsManager(App.getAppContext());
        String id = settingsManager.getConfigString(idInAppSettings, null);

        if ((id != null) && (getInstance().isEnabled())) {
            returnValue = new InterstitialAd(activity);
            returnValue.setAdUnitId(id);

            AdRequest adRequest = new AdRequest.Builder().build();
            Log.i(TAG, "createInterstitialAd() -> Before load ad");

            returnValue.loadAd(adRequest);
            Log.i(TAG, "createInterstitialAd() -> After load ad");
        }
        else if (id == null) {
            Log.i(TAG, "createInterstitialAd() -> ERROR. Invalid id");
        }
        else {
            Log.i(TAG, "createInterstitialAd() -> The ads is disabled");

        }
        return returnValue;
    }

    //endregion
}
