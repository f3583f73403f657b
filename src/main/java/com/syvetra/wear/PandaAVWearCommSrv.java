/*
 * Handheld-side wear service that turns peer connection changes and incoming wearable messages
 * into broadcasts limited to this app's package, for an internal receiver to handle. When the
 * class loads, a static initializer stores a new instance as the shared client and marks the
 * device type as handheld. getInstance returns that shared client.
 */
package com.syvetra.wear;

import android.content.Intent;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.App;
import com.syvetra.wearapi.WearCommunicationService;
import com.syvetra.wearapi.WearConnector;
import com.syvetra.wearapi.dataModel.IWearMessage;

public class PandaAVWearCommSrv extends WearCommunicationService {
    private final static String TAG = "PandaAVWearCommSrv";
    /**
     * Evaluated once during class initialization, so clientInstance and deviceType are already set
     * when getInstance first returns.
     */
    private static boolean initialized = createClientInstance();

    private static boolean createClientInstance() {
        clientInstance = new PandaAVWearCommSrv();
        deviceType = DeviceType.HANDHELD;
        return true;
    }

    public static synchronized WearConnector getInstance() {
        return clientInstance;
    }

    @Override
    protected void onPeerStateChanged(boolean connected)
    {
        Log.d(TAG, "notifyConnectionChange: Notifying connectivity change. Connected: " + connected);
        Intent wearMessage = new Intent();
        wearMessage.setAction(WearIntents.ACTION_CONNECTIVITY_CHANGED);
        wearMessage.putExtra(WearIntents.EXTRA_CONNECTED, connected);
        // Restricting the broadcast to this package keeps it away from other apps' receivers.
        wearMessage.setPackage(getPackageName());

        // Send Broadcast to internal receiver
        App.getAppContext().sendBroadcast(wearMessage);
    }

    @Override
    protected void handleMessage(IWearMessage message) {
        Log.d(TAG, "notifyRequestReceived: Notifying action received. Action " + message.getMessageType().toString());
        Intent wearMessage = new Intent();
        wearMessage.setAction(WearIntents.ACTION_MESSAGE_RECEIVED);
        wearMessage.putExtra(WearIntents.EXTRA_MESSAGE_TYPE, message.getMessageType().toString());
        // The message object itself travels as an extra, next to its type string.
        wearMessage.putExtra(WearIntents.EXTRA_MESSAGE_OBJECT, message);
        wearMessage.setPackage(getPackageName());

        // Send Broadcast to internal receiver
        App.getAppContext().sendBroadcast(wearMessage);
    }
}
