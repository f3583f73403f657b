/*
 * Showcase tile with no buttons, shown when an administrator has disabled realtime protection. Its
 * action only logs, so the user cannot re-enable protection from here.
 */
package com.syvetra.pandaav.tiles;

import com.syvetra.pandaavapi.utils.Log;

/**
 * Showcase item for realtime disabled by administrator page
 */
public class ShowcaseItemResidentDisabledAdministrated extends ShowcaseItem implements TileCallbacks.ActionCallback {
    private static final String TAG = "ShowcaseItemResidentDisabledAdministrated";


    public ShowcaseItemResidentDisabledAdministrated(String title, String description,
                              int iconResId) {
        super(title, description, iconResId);

    }


    /**
     * Only a log entry is written.
     */
    @Override
    public void onAction() {
        Log.i(TAG, "onClick");
    }
}
