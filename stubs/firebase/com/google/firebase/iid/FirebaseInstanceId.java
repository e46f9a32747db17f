/*
 * Stand-in for Firebase's FirebaseInstanceId, which needs Google Play services and Google's
 * servers. It makes the push token once for this installation, keeps it in the application's
 * preferences, and hands it on as a completed Task of the real play-services-tasks.
 */
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        SharedPreferences preferences = ActivityThread.currentApplication()
                .getSharedPreferences("firebase_instance_id", 0);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString("token", token).apply();
        }
        final String pushToken = token;
        // The Task is already complete and always succeeds, unlike Firebase's, which waits on
        // Google's servers and can fail.
        return Tasks.forResult(() -> pushToken);
    }
}
