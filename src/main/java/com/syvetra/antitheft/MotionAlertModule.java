package com.syvetra.antitheft;

import com.syvetra.corporatecommons.ModulesBase;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.whitemark.IdsWhiteMark;

public class MotionAlertModule extends ModulesBase {


    ////////////////////////////////////////////////////////////////////////////////////////////
    // Singleton
    ////////////////////////////////////////////////////////////////////////////////////////////

    private static MotionAlertModule instance = null;

    private MotionAlertModule() {
        super(IdsWhiteMark.HAS_MOTION_ALERT,
              PreferenceKeys.antiTheftActivityMotionAlertActive,
              PreferenceKeys.licenseModulesMotionAlert,
              "com.syvetra.motionalert.MESSAGE_MOTION_ALERT_ITEMS_CHANGED");
    }

    /**
     * Returns the one shared instance. The first call builds and initializes it, and
     * synchronization keeps concurrent first calls from creating two.
     */
    public static synchronized MotionAlertModule getInstance() {

        if(instance==null) {
            instance = new MotionAlertModule();
            instance.initialize();
        }


        return instance;

    }

    /**
     * The motion alert has to be activated (with anti-theft, through the activation wizard) before
     * it is used: true while the module is available (white mark and license).
     */
    public boolean isActivationRequired() {
        return isAvailable();
    }


}
