/*
 * Reads and writes two persisted settings, creating a new SettingsManager on each call: the
 * channel string stored under pcopAlias and the completion flag stored under
 * productWizardCompleted.
 */
package com.syvetra.corporatecommons;

import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;

/**
 * Helper class to write/read configuration
 */

public class ConfigStore {
    /**
     * Returns an empty string when no channel has been stored.
     */
    public static String getChannel() {
        return new SettingsManager(App.getAppContext()).getConfigString(PreferenceKeys.pcopAlias,"");
    }


    public static  void setChannel(String channel) {
         new SettingsManager(App.getAppContext()).setConfigString(PreferenceKeys.pcopAlias,channel);
    }


    public static void setFlag(boolean flag) {
        new SettingsManager(App.getAppContext()).setConfigBool(PreferenceKeys.productWizardCompleted,flag);
    }

    /**
     * Returns false until setFlag has stored a value.
     */
    public static boolean getFlag() {
        return  new SettingsManager(App.getAppContext()).getConfigBoolean(PreferenceKeys.productWizardCompleted,false);
    }
}
