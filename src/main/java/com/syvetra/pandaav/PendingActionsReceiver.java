/*
 * Routes three broadcast actions to the PendingActionsManager singleton: a diagnosis status update
 * reloads all pending actions, an offers change refreshes offers and a pending-promo change
 * refreshes promos. Any other action, including a missing one, is only logged.
 */
package com.syvetra.pandaav;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvetra.pandaavapi.utils.Log;

public class PendingActionsReceiver extends BroadcastReceiver {

    private static String logTag = "PendingActionsReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Comparing from the constant side lets a null action fall through to the final branch
        // instead of throwing.
        if ("com.syvetra.diagnosis.Diagnosismanager.STATUS_UPDATED".equals(action)) {


            Log.i(logTag, "Diagnosis update intent received");

            PendingActionsManager pendingMgr =
                    PendingActionsManager.getInstance();
            pendingMgr.reloadActions();

        } else if ("com.syvetra.inapp.MESSAGE_OFFERS_CHANGED".equals(action)) {
            Log.i(logTag, "received offer status change intent");

            PendingActionsManager pendingMgr =
                    PendingActionsManager.getInstance();
            pendingMgr.refreshOffers();


        } else if ("com.syvetra.license.MESSAGE_PENDING_PROMOS_CHANGED".equals(action)) {
            Log.i(logTag, "received pending promo status change intent");

            PendingActionsManager pendingMgr =
                    PendingActionsManager.getInstance();
            pendingMgr.refreshPromo();


        } else {
            Log.i(logTag, "Unknown intent " + action);
        }
    }
}
