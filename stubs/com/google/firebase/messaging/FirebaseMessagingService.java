// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (not served). No FCM server
// reaches this machine; a test or a run delivers a RemoteMessage by calling onMessageReceived on
// the running service. The callbacks do nothing here; the app overrides them.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onMessageSent(String messageId) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
