/*
 * Single-button showcase tile shown while realtime protection is off. Its action turns protection
 * back on through the ResidentMalwareProtectionManager singleton.
 */
package com.syvetra.pandaav.tiles;

import com.syvetra.engine.ResidentMalwareProtectionManager;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;

/**
 * Showcase item for realtime protection is disabled page
 */
public class ShowcaseItemResidentDisabled extends ShowcaseItem implements TileCallbacks.SingleButtonCallback {
    private static final String TAG = "ShowcaseItemResidentDisabled";


    public ShowcaseItemResidentDisabled(String title, String description,
                                        int iconResId, int buttonOneResId) {

        super(title, description, iconResId, buttonOneResId);
    }


    @Override
    public void onAction() {
        Log.i(TAG, "onButtonOneClick");

        SettingsManager sm = new SettingsManager(App.getAppContext());

        // The change goes through the shared manager, so every part of the app that reads that
        // singleton sees protection enabled.
        ResidentMalwareProtectionManager.getInstance().setProtectionEnabled(true);
    }
}
