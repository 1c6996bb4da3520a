// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase push server): one registration
// token per installation, made on first use and kept in the app's SharedPreferences.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFERENCES = "firebase_iid";
    private static final String KEY_TOKEN = "token";
    private static FirebaseInstanceId _instance;

    private final SharedPreferences _preferences;

    private FirebaseInstanceId(Context context) {
        _preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Firebase finds the application by itself; so does this, through the running process.
     */
    public static synchronized FirebaseInstanceId getInstance() {
        if (_instance == null) _instance = new FirebaseInstanceId(ActivityThread.currentApplication());
        return _instance;
    }

    public synchronized String getToken() {
        String token = _preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            _preferences.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }
}
