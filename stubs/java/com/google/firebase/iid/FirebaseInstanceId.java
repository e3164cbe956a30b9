package com.google.firebase.iid;

import java.util.UUID;

/**
 * STAND-IN for Firebase Cloud Messaging's instance id, the source of the device's push token
 * (Firebase cannot be used here). getToken() gives this app process one token, made on the first
 * call; nothing is ever pushed to it.
 */
public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            // Never null here; Firebase's getToken() gives null until a token is ready.
            token = UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }
}
