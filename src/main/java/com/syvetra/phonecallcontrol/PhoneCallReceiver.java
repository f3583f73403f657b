/*
 * Broadcast receiver that calls CallBlockManager.getInstance on boot-completed or phone-state
 * broadcasts, so that singleton gets created. Other actions are only logged.
 */
package com.syvetra.phonecallcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvetra.pandaavapi.utils.Log;

public class PhoneCallReceiver extends BroadcastReceiver {

    static PhoneCallStateListener stateListener;

    private static final String TAG = "PhoneCallReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(TAG,"onReceive with action " + action);

        // The action must not be null, since compareTo and equals are called on it.
        if(action.compareTo(Intent.ACTION_BOOT_COMPLETED) == 0) {
            CallBlockManager.getInstance();
        }
        else if (action.equals("android.intent.action.PHONE_STATE"))
        {
            CallBlockManager.getInstance();
        }
    }
}
