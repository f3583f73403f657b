/*
 * Showcase tile with no buttons, shown when the license is managed by an administrator. Its action
 * callback does nothing but log.
 */
package com.syvetra.pandaav.tiles;

import com.syvetra.pandaavapi.utils.Log;

/**
 * Showcase item for license is managed page
 */
public class ShowcaseItemLicenseAdministrated extends ShowcaseItem implements TileCallbacks.ActionCallback {
    private static final String TAG = "ShowcaseItemLicenseAdministrated";

    public ShowcaseItemLicenseAdministrated(String title, String description,
                              int iconResId) {
        super(title, description, iconResId);

    }


    /**
     * Tapping only writes a log line; no navigation or state change follows.
     */
    @Override
    public void onAction() {
        Log.i(TAG, "onClick");
    }
}
