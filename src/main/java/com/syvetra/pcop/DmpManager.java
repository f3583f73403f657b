/*
 * Registers the device with a remote account in three dependent steps: create an account command,
 * bind it to the push registration id, then upload battery level and model. Each step runs only if
 * the previous one succeeded, and any failure makes the method return false. The manager is a
 * lazily created singleton with no state of its own, and a new client object is built on every
 * call.
 */
package com.syvetra.pcop;

import android.content.Context;

import com.syvetra.antitheft.AntitheftServer;
import com.syvetra.antitheft.ExtendedSettings;
import com.syvetra.antitheft.InfoCommand;
import com.syvetra.antitheft.PhotoAlertTask;
import com.syvetra.antitheft.ServerResultCode;
import com.syvetra.antitheft.ServiceBrokerClient;
import com.syvetra.antitheft.DeviceInfoManager;
import com.syvetra.firebase.FirebaseInstanceIDService;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.CommonUtils;

public class DmpManager
{

    public static final String TAG = "DMPManager";

    private static DmpManager instance = null;

    private DmpManager()
    {
    }

    /**
     * Synchronized so concurrent first calls create only one instance; the context argument is not
     * used.
     */
    public static synchronized DmpManager getInstance(Context context)
    {
        if (null == instance)
        {
            instance = new DmpManager();
        }
        return (instance);
    }

    public boolean registerDmpAccount()
    {
        boolean result = false;
        boolean success = true;
        boolean bindResult;
        AntitheftServer mAntiTheftClient = new ServiceBrokerClient();
        String newUUID;
        PhotoAlertTask task = null;
        DeviceInfoManager deviceInfoManager;

        Log.i(TAG, "Trying to create account");
        // Each attempt sends a freshly generated UUID to createCommand.
        newUUID = CommonUtils.generateUuid();
        task = mAntiTheftClient.createCommand(newUUID,
                AntitheftServer.LoginType.Corporate);

        if (null != task)
        {
            // The response's type field carries the server result code; anything other than the Ok
            // code is logged and ends the attempt.
            if (task.type == ServerResultCode.Ok.getCode())
            {
                Log.i(TAG, "DMP account created ok " + task.taskId);
                Log.i(TAG, "Trying to bind account information");
                bindResult = mAntiTheftClient.hasCommand(
                        FirebaseInstanceIDService.getRegistrationId());
                Log.i(TAG, "Bind returns " + bindResult);
                if (bindResult)
                {
                    Log.i(TAG, "Uploading device info");
                    deviceInfoManager = new DeviceInfoManager();
                    ExtendedSettings settings = new InfoCommand();
                    // Battery level goes into the sensitivity slot and the device model into the
                    // message slot of the settings object sent to the server.
                    settings.setSensitivity(deviceInfoManager.getBatteryLevel());
                    settings.setMessage(deviceInfoManager.getDeviceModel());
                    bindResult = mAntiTheftClient.addSettings(settings);
                    Log.i(TAG, "put Info returns " + bindResult);
                    if (false == bindResult)
                    {
                        success = false;
                    }
                }
                else
                {
                    success = false;
                }
            }
            else
            {
                success = false;
                Log.i(TAG, "Error " + task.type + " creating DMP account.");
            }
        }
        else
        {
            success = false;
            Log.i(TAG, "Server error creating DMP account");
        }
        // True only when creation, binding and the info upload all succeeded.
        if (true == success)
        {
            result = true;
        }
        return result;
    }
}
