/*
 * Reacts to the broadcast sent when the FCM registration id changes by starting
 * AetherIntentService with the NEW_GCM_REGID action; any other action is only logged.
 */
package com.syvetra.aether;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.App;
import com.syvetra.utils.WakeLockManager;

/**
 * Handler para eventos Broadcast de Aether
 */
public class AetherBroadcastEventReceiver extends BroadcastReceiver {

    private static final String TAG = "AetherBroadcastEventReceiver";

    public AetherBroadcastEventReceiver() {
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        String intentName = intent.getAction();

        Log.i(TAG, "onReceive with action " + intentName);

        if(intentName.equals("com.syvetra.fcm.MESSAGE_FCM_ID_CHANGED"))
        {
            startAetherForNewRegId();
        }
        else
        {
            Log.i(TAG, "unknown intent " + intentName);
        }
    }

    private static void startAetherForNewRegId() {

        Log.i(TAG, "Start aether service for new RegID");

        Intent intent = AetherIntentService.createIntent(App.getAppContext());

        // The service reads this ordinal back through AetherAction.values(), so the order of the
        // enum is part of this contract.
        intent.putExtra(AetherIntentService.EXTRA_ACTION, AetherIntentService.AetherAction.NEW_GCM_REGID.ordinal());

        WakeLockManager wakeLock = WakeLockManager.getInstance(App.getAppContext());
        // The lock stays held until AetherIntentService finishes a NEW_GCM_REGID intent, which
        // releases it through the same WakeLockManager.
        wakeLock.acquireWakeLock();

        App.getAppContext().startService(intent);
    }

}
