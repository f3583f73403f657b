// Stand-in for Google Play services' WearableListenerService (not served). While it runs, the
// service is registered with LocalWearPeer, which calls these callbacks when its peer connects or
// disconnects a node, sends a message or puts a data item. The callbacks do nothing here; the app
// overrides them.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service implements DataApi.DataListener {

    @Override
    public void onCreate() {
        super.onCreate();
        LocalWearPeer.addService(this);
    }

    @Override
    public void onDestroy() {
        LocalWearPeer.removeService(this);
        super.onDestroy();
    }

    /** Events come from LocalWearPeer in-process, not through a binder. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onPeerConnected(Node peer) {
    }

    public void onPeerDisconnected(Node peer) {
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
    }
}
