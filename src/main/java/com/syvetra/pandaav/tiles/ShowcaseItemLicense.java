/*
 * Single-button showcase tile that opens MainActivity when its action fires. It picks the screen
 * from the current license version: promotional licenses go to the buy screen, and every other
 * version goes to the license screen. The launch goes through the application context.
 */
package com.syvetra.pandaav.tiles;

import android.content.Intent;
import android.os.Bundle;

import com.syvetra.license.LicenseUtils;
import com.syvetra.pandaav.MainActivity;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.App;

/**
 * Showcase item for license page
 */
public class ShowcaseItemLicense extends ShowcaseItem implements TileCallbacks.SingleButtonCallback {
    private static final String TAG = "ShowcaseItemLicense";

    public ShowcaseItemLicense(String title, String description,
                              int iconResId, int buttonOneResId) {

        super(title, description, iconResId, buttonOneResId);
    }


    @Override
    public void onAction() {
        Log.i(TAG, "onButtonOneClick");

        Intent i = new Intent(App.getAppContext() , MainActivity.class);
        Bundle params = new Bundle();

        LicenseUtils.LicenseVersion lv  = LicenseUtils.getInstance().getLicenseVersion(App.getAppContext());
        // Only VERSION_PROMOTIONAL is checked, so any other value, including versions added later,
        // falls through to LICENSE.
        if(lv == LicenseUtils.LicenseVersion.VERSION_PROMOTIONAL) {
            i.putExtra("SHOW_TYPE_EXTRA",MainActivity.ShowType.BUY);
        } else {
            i.putExtra("SHOW_TYPE_EXTRA",MainActivity.ShowType.LICENSE);
        }
        // The params bundle is sent empty from this tile.
        i.putExtra("SHOW_TYPE_EXTRA_PARAMS",params );

        // NEW_TASK is required to start an activity from a non-activity context. SINGLE_TOP reuses
        // MainActivity when it is already on top instead of stacking another copy.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        App.getAppContext().startActivity(i);
    }
}
