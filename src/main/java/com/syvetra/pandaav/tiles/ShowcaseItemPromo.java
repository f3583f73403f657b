/*
 * Two-button showcase tile for a pending promotion. The first button opens MainActivity on the
 * license screen with a bundle of overrides: header icon and text, a description holding the promo
 * day count, the help and buy buttons hidden, and the activation code filled in. All promo data is
 * read from the PendingPromoManager singleton when the button is pressed. The second button
 * discards the pending promo instead.
 */
package com.syvetra.pandaav.tiles;

import android.content.Intent;
import android.os.Bundle;

import com.syvetra.license.PendingPromoManager;
import com.syvetra.pandaav.MainActivity;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;

/**
 * Showcase item for new promo available page
 */
public class ShowcaseItemPromo extends ShowcaseItem implements TileCallbacks.TwoButtonCallback {
    private static final String TAG = "ShowcaseItemPromo";

    public ShowcaseItemPromo(String title, String description,
                              int iconResId, int buttonOneResId, int buttonTwoResId) {

        super(title, description, iconResId, buttonOneResId, buttonTwoResId);
    }

    @Override
    public void onAction() {
        Log.i(TAG, "onButtonOneClick");
        Intent i = new Intent(App.getAppContext() , MainActivity.class);
        Bundle params = new Bundle();
        // These string keys must match the ones the license screen reads from
        // SHOW_TYPE_EXTRA_PARAMS, or the overrides are ignored.
        params.putInt("FragmentLicenseMain.PARAM_ALTERNATE_HEADER_ICON",R.drawable.pending_promo_gift);
        params.putString("FragmentLicenseMain.PARAM_ALTERNATE_HEADER_TEXT",
                App.getAppContext().getString(R.string.license_pending_promo_header_text));

        String sDescriptionTemplate;

        sDescriptionTemplate = App.getAppContext().getString(R.string.license_pending_promo_description_text);

        // The day count is turned into text before formatting. For example, if getPromoDays
        // returns 30, the template's placeholder receives "30".
        String sDescription = String.format(sDescriptionTemplate,
                String.valueOf(PendingPromoManager.getInstance().getPromoDays()));

        params.putString("FragmentLicenseMain.PARAM_ALTERNATE_DESCRIPTION_TEXT",sDescription);
        // Both buttons are hidden so the screen offers only activation of the prefilled promo
        // code.
        params.putBoolean("FragmentLicenseMain.PARAM_HIDE_HELP_BUTTON", true);
        params.putBoolean("FragmentLicenseMain.PARAM_HIDE_BUY_BUTTON", true);

        // The promo code is read now, so it reflects the manager's state at tap time, not when the
        // tile was built.
        params.putString("FragmentLicenseMain.PARAM_AUTOFILL_ACTIVATION_CODE",PendingPromoManager.getInstance().getPromoCode());

        i.putExtra("SHOW_TYPE_EXTRA",MainActivity.ShowType.LICENSE);
        i.putExtra("SHOW_TYPE_EXTRA_PARAMS",params );


        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        App.getAppContext().startActivity(i);
    }


    @Override
    public void onSecondClick() {
        Log.i(TAG, "onButtonTwoClick");
        // Clearing the promo through the manager is the decline path; no screen is opened.
        PendingPromoManager.getInstance().clearPromo();
    }
}
