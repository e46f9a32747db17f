/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which needs Google Play
 * services and Google's servers. A plain Service: the push service's host calls
 * onMessageReceived with each data message and onNewToken when the token changes.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding gives no binder here, where Firebase's service returns one.
        return null;
    }
}
