package com.syvetra.upgrade;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.syvetra.aether.AetherIntentService;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.ProductInfoUtils;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

/**
 * Receives the product upgrade broadcast that App sends after an upgrade. On an integrated Aether
 * device it registers the device again with the upgrade reason, through AetherIntentService,
 * which releases the wake lock with completeWakefulIntent.
 */
public class UpgradeReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = "UpgradeReceiver";

    public static final String ACTION_PRODUCT_UPGRADE = "com.syvetra.upgrade.PRODUCT_UPGRADE_INTENT";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        Log.i(TAG, "onReceive with action " + action);

        if (ACTION_PRODUCT_UPGRADE.equals(action)) {
            int mechanism = WhiteMarkHelper.getInstance().getIntValue(IdsWhiteMark.INTEGRATOR_MECHANISM);
            // Only an Aether device already integrated has a registration to update
            if ((mechanism == WhiteMarkHelper.INTEGRATOR_MECHANISM_TYPE.AETHER.ordinal()) &&
                    ProductInfoUtils.isIntegratorActive()) {
                Intent aetherIntent = AetherIntentService.createIntent(context);
                aetherIntent.putExtra(AetherIntentService.EXTRA_ACTION,
                        AetherIntentService.AetherAction.SEND_UPGRADE_DEVICE_MSG.ordinal());
                aetherIntent.setComponent(new ComponentName(context.getPackageName(),
                        AetherIntentService.class.getName()));
                startWakefulService(context, aetherIntent);
            }
            else {
                Log.i(TAG, "Not an integrated Aether device, nothing to send");
            }
        }
        else {
            Log.i(TAG, "unknown intent " + action);
        }
    }
}
