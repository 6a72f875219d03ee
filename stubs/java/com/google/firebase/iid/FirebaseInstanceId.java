package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance id. The push service that issues tokens can't be had here: this
 * install's token is made once at random and kept for the life of the process.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String m_token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return m_token;
    }
}
