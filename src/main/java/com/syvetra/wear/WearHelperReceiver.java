/*
 * Receives the app's internal wear broadcasts and an alarm-status broadcast, and routes each one
 * to the WearHelper singleton. Connectivity changes update its connection state. Wearable messages
 * are passed on only when the wear feature is available and wear is enabled in settings. Alarm
 * changes are stored and followed by a reload request. Any other action is only logged.
 */
package com.syvetra.wear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.wearapi.dataModel.IWearMessage;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

public class WearHelperReceiver extends BroadcastReceiver
{
    private static final String TAG = "WearHelperReceiver";
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        Log.i(TAG, "onReceive called");

        // The intent's action must be non-null, since compareTo is called on it.
        if(action.compareTo(WearIntents.ACTION_CONNECTIVITY_CHANGED) == 0)
        {
            Log.i(TAG, "Connectivity changed intent received");

            // Without extras the peer counts as connected. With extras but no flag, it defaults to
            // disconnected.
            boolean bConnected = true;

            Bundle extras = intent.getExtras();
            if (extras != null)
            {
                bConnected = extras.getBoolean(WearIntents.EXTRA_CONNECTED, false);
                Log.d(TAG, "onReceive: param connected: " + bConnected);
            }

            WearHelper.getInstance().onConnectivityChanged(bConnected);
        }
        else if(action.compareTo(WearIntents.ACTION_MESSAGE_RECEIVED) == 0)
        {
            Log.i(TAG, "wear message intent received");
            // Check if device is whitemarked and App enabled
            if (WhiteMarkHelper.getInstance().isAvailable(IdsWhiteMark.HAS_WEAR) &&
                WearHelper.getInstance().isWearEnabledInSettings()) {
                // Stays null when the intent carries no extras, and onWearMessage is still called
                // with null in that case.
                IWearMessage wMessage = null;

                Bundle extras = intent.getExtras();
                if (extras != null)
                {
                    String messageType = extras.getString(WearIntents.EXTRA_MESSAGE_TYPE);
                    if (messageType == null) {
                        Log.e(TAG, "onReceive: Message type not received. Do nothing.");
                        // A missing type stops here without calling onWearMessage. A missing
                        // message object, by contrast, is passed on as null.
                        return;
                    }
                    Log.d(TAG, "onReceive: Message type received: " + messageType);

                    wMessage = extras.getParcelable(WearIntents.EXTRA_MESSAGE_OBJECT);
                    if (wMessage == null) {
                        Log.d(TAG, "onReceive: Message not found");
                    }
                }

                WearHelper.getInstance().onWearMessage(wMessage);
            }else {
                Log.i(TAG,"Commands not allowed");
            }
        }
        else if(action.compareTo("com.syvetra.antitheft.onTopAlertService.ALARM_STATUS_CHANGE_INTENT") == 0)
        {
            Log.i(TAG, "alarm status change intent received");

            Bundle extras = intent.getExtras();
            if (extras != null)
            {
                boolean isAlarmStarted;
                isAlarmStarted = extras.getBoolean("com.syvetra.antitheft.onTopAlertService.alarmstartedextra", false);

                Log.i(TAG, "alarm started " + isAlarmStarted);

                // Runs only when extras exist; without them neither the status update nor the
                // reload request happens.
                WearHelper.getInstance().setAlarmStatus(isAlarmStarted);
                WearHelper.getInstance().sendReloadRequest();
            }
        }
        else
        {
            Log.i(TAG, "unknown intent " + action);
        }
    }
}
