// Stand-in for Firebase's FirebaseMessagingService: a plain Service with the two hooks the
// system would call on push events (a message arrived, a new token was issued). No Google server
// delivers anything here; the host calls the hooks, e.g. with a RemoteMessage it built.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
