package ru.zenrenix.www.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FCMMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        // Each new FCM token is handed to FCMManager for device registration.
        super.onNewToken(token);
        FCMManager.getInstance().registeredDeviceId(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only the data payload is forwarded; the notification part is not read.
        Map<String, String> map = remoteMessage.getData();
        FCMManager.getInstance().messageReceived(getApplication(), map);
    }
}
