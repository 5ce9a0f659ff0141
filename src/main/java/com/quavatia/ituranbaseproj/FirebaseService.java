/*
 * Handles Firebase Cloud Messaging callbacks: each new registration token is stored on the
 * IturanApp instance, while incoming messages get only the base class handling.
 */
package com.quavatia.ituranbaseproj;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        IturanApp.getInstance().setToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
    }
}
