/*
 * Entry point for Firebase Cloud Messaging callbacks. It forwards each new registration token and
 * each incoming message's data map to the shared `FCMManager`.
 */
package ru.zenrenix.www.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FCMMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Runs whenever Firebase issues or rotates the token, so the manager always registers the
        // current one.
        FCMManager.getInstance().registeredDeviceId(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only the data payload is passed on, and the application context is used.
        FCMManager.getInstance().messageReceived(getApplication(), remoteMessage.getData());
    }
}
