// Stand-in for Firebase's FirebaseInstanceIdService (not served): with no FCM server, no token is
// ever renewed, so onTokenRefresh is only called by a test or a run. It does nothing here; the app
// overrides it.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
