/*
 * Single-button showcase tile that logs the tap and then calls ActionExecutor.launchUpgradeMarket.
 * It keeps no state beyond what ShowcaseItem already holds.
 */
package com.syvetra.pandaav.tiles;

import com.syvetra.pandaav.ActionExecutor;
import com.syvetra.pandaavapi.utils.Log;

/**
 * Showcase item for new version available page
 */
public class ShowcaseItemNewVersion extends ShowcaseItem implements TileCallbacks.SingleButtonCallback {
    private static final String TAG = "ShowcaseItemNewVersion";

    public ShowcaseItemNewVersion(String title, String description,
                                  int iconResId, int buttonOneResId) {
        super(title, description, iconResId, buttonOneResId);
    }


    @Override
    public void onAction() {
        Log.i(TAG, "onButtonOneClick");
        // The call is static and takes no arguments, so this tile passes nothing of its own.
        ActionExecutor.launchUpgradeMarket();
    }
}
