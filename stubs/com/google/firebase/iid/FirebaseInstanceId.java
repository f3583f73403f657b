// Stand-in for Firebase's FirebaseInstanceId (not served): there is no FCM server to register
// with here, so no token is ever available (null).
package com.google.firebase.iid;

import java.io.IOException;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return null;
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        return null;
    }
}
