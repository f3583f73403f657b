/*
 * Showcase tile with no buttons, shown while threat data is loading. Its action callback only
 * logs.
 */
package com.syvetra.pandaav.tiles;

import com.syvetra.pandaavapi.utils.Log;

/**
 * Tile for threat loading page
 *
 */
public class ShowcaseItemThreatLoading extends ShowcaseItem implements TileCallbacks.ActionCallback {
    private static final String TAG = "ShowcaseItemThreatLoading";

    public ShowcaseItemThreatLoading(String title, String description,
                                     int iconResId) {

        super(title, description, iconResId);

    }


    /**
     * Tapping has no effect beyond the log line.
     */
    @Override
    public void onAction() {
        Log.i(TAG, "oClick");
    }

}
