/*
 * Showcase tile with no buttons for one RSS entry. Its action callback only writes a log line.
 */
package com.syvetra.pandaav.tiles;

import com.syvetra.pandaavapi.utils.Log;

/**
 * Tile for RSS element
 *
 */
public class ShowcaseItemRSSElement extends ShowcaseItem implements TileCallbacks.ActionCallback {
    private static final String TAG = "ShowcaseItemRSSElement";

    public ShowcaseItemRSSElement(String title, String description,
                                  int iconResId) {

        super(title, description, iconResId);

    }


    /**
     * Tapping changes nothing; the log tag is the only output.
     */
    @Override
    public void onAction() {
        Log.i(TAG, "oClick");
    }

}
