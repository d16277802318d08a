// Stand-in for Firebase Messaging (its push server can't be reached): getToken() answers a real Task
// holding a token made once per install and kept in the app's preferences. Only a test's own call
// to failNextTokenRequests makes requests fail.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private int failuresLeft;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        if (failuresLeft > 0) {
            failuresLeft--;
            return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        }
        SharedPreferences preferences = ActivityThread.currentApplication()
                .getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }

    /** For tests: the next count token requests fail. */
    public static void failNextTokenRequests(int count) {
        instance.failuresLeft = count;
    }
}
