package com.syvetra.antitheft;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.App;

/**
 * Retrieves all the information asked by the antitheft server.
 */
public class DeviceInfoManager extends WakefulBroadcastReceiver {
    private static final String TAG = "DeviceInfoManager";

    /**
     * This method will be called when an intent is received by this object.
     * Different actions will be performed depending on the intent type
     *
     * @param context Application context
     * @param intent  Intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // Quick-boot power-off is handled like a normal shutdown. Both are only logged.
        if((action.compareTo(Intent.ACTION_SHUTDOWN) == 0) || (action.compareTo("android.intent.action.QUICKBOOT_POWEROFF") == 0)) {
            Log.i(TAG, "Received Shutdown intent");
        }
        else if (action.compareTo(Intent.ACTION_BATTERY_LOW) == 0) {
            Log.i(TAG, "Received Battery Low intent");

            Log.i(TAG, "Need to send info");

            // Set the Intent action to determine what to do when servicing it
            intent.putExtra("com.syvetra.antitheft.action", AntitheftIntentService.Action.LOW_BATTERY.ordinal());
            // The extra holds the enum ordinal, so reordering the Action constants changes which
            // action this number selects.
            startAntitheftService(context, intent);
        }
        else if (action.compareTo(Intent.ACTION_BATTERY_OKAY) == 0) {
            Log.i(TAG, "Received Battery OK intent");
        }
        else {
            Log.i(TAG, "Unknown intent " + action);
        }
    }

    /**
     * Starts the antitheft service holding a wake lock while it is being started.
     *
     * @param context
     * @param intent  Intent To assign
     */
    private void startAntitheftService(Context context, Intent intent) {
        // Start the service
        startWakefulService(context, (intent.setComponent(new ComponentName(context.getPackageName(),
                AntitheftIntentService.class.getName()))));

        // Set the result code to OK
        setResultCode(Activity.RESULT_OK);
    }


    /**
     * Call only if the device is running
     * @return Device info report object with al its data
     */
    public AntitheftReport getDeviceInfo() {
        AntitheftReport report = new AntitheftReport();

        // The report reuses generic fields: code carries the battery percentage and message
        // carries the model name.
        report.code = getBatteryLevel();
        report.message = getDeviceModel();
        report.status = ResultCode.Ok;
        return report;
    }

    /**
     * Summary - Read battery level
     *
     * @return battery level
     */
    public int getBatteryLevel() {
        Intent batteryIntent = App.getAppContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

        // Integer percent, truncated. For example level 45 of scale 50 gives 4500 / 50 = 90, and
        // level 1 of scale 3 gives 33. A missing scale extra defaults to 100, so the level is then
        // taken as a percentage directly.
        int batteryLevel = (level * 100) / scale;
        Log.i(TAG, "Battery Level " + batteryLevel);
        return batteryLevel;
    }

    /**
     * Summary - Read device model
     *
     * @return device model
     */
    public String getDeviceModel() {

        Log.i(TAG, "Fabric Name " + Build.MODEL);
        return Build.MODEL;
    }

}
