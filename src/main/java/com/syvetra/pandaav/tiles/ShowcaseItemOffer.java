/*
 * Single-button showcase tile whose action always opens MainActivity on the buy screen. Unlike the
 * license tile, it does not check the license version first. The launch goes through the
 * application context, so the intent carries task flags.
 */
package com.syvetra.pandaav.tiles;

import android.content.Intent;
import android.os.Bundle;

import com.syvetra.pandaav.MainActivity;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.App;

/**
 * Showcase item for offer available page
 */
public class ShowcaseItemOffer extends ShowcaseItem implements TileCallbacks.SingleButtonCallback {
    private static final String TAG = "ShowcaseItemOffer";


    public ShowcaseItemOffer(String title, String description,
                              int iconResId, int buttonOneResId) {

        super(title, description, iconResId, buttonOneResId);
    }


    @Override
    public void onAction() {
        Log.i(TAG, "onButtonOneClick");

        Intent i = new Intent(App.getAppContext() , MainActivity.class);
        Bundle params = new Bundle();

        // The buy screen is fixed here, whatever the current license state.
        i.putExtra("SHOW_TYPE_EXTRA",MainActivity.ShowType.BUY);
        i.putExtra("SHOW_TYPE_EXTRA_PARAMS",params );
        // NEW_TASK is needed because the start comes from the application context. SINGLE_TOP
        // avoids stacking a second MainActivity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        App.getAppContext().startActivity(i);
    }

}
