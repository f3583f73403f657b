// Stand-in for Firebase's FirebaseInstanceId (not served): there is no FCM server to register with here, so
// a token is made locally (a UUID) once per sender and kept, as FCM keeps one, so that flows which send it to
// a server (Bind) can go on; pushes are handed to FireBaseNotificationsService by tests.
package com.google.firebase.iid;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final Map<String, String> tokens = new HashMap<>();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token("");
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        return token(authorizedEntity + "|" + scope);
    }

    private synchronized String token(String key) {
        String token = tokens.get(key);
        if (token == null) {
            token = UUID.randomUUID().toString();
            tokens.put(key, token);
        }
        return token;
    }
}
