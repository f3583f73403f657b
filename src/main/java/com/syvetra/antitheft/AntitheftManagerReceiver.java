/*
 * Listens for the broadcast that the FCM registration id changed and starts AntitheftIntentService
 * with NEW_GCM_REGID; any other action is only logged.
 */
package com.syvetra.antitheft;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.App;
import com.syvetra.utils.WakeLockManager;

public class AntitheftManagerReceiver extends BroadcastReceiver
{
    private static final String TAG="AntitheftManagerReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action=intent.getAction();
        Log.i(TAG,"onReceive with action "+action);

        if(action.equals("com.syvetra.fcm.MESSAGE_FCM_ID_CHANGED")) {
            startServiceForRegIdChange();
        }
        else
        {
            Log.i(TAG,"unknown intent "+action);
        }
    }


    private static void startServiceForRegIdChange()
    {
        Log.i(TAG,"Start antitheft service for new RegID");
        Intent intentToStartService= new Intent();
        // Passes the ordinal, which the service resolves through Action.values().
        intentToStartService.putExtra(AntitheftIntentService.EXTRA_ACTION, AntitheftIntentService.Action.NEW_GCM_REGID.ordinal());
        ComponentName service = new ComponentName(
                App.getAppContext().getPackageName(),
                AntitheftIntentService.class.getName());
        // Start the service, keeping the device awake while it is launching.
        WakeLockManager.getInstance(App.getAppContext()).acquireWakeLock();
        App.getAppContext().startService(intentToStartService.setComponent(service));
    }

}
