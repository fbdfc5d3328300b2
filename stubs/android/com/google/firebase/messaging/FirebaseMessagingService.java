/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (Firebase is not served here):
 * a Service whose onMessageReceived the app overrides. Nothing here receives messages from a
 * server; a message is handed to onMessageReceived directly.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
