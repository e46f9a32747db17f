package lanvario.lanvario.push;

import android.content.Intent;

import app.util.UserSession;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Hands each push message to LmPushService instead of handling it on the messaging callback.
 */
public class LmFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Intent intent = new Intent(this, LmPushService.class);
        // LmPushService is expected to dispatch on this action string, so both sides must match
        // exactly.
        intent.setAction("lanvario.lanvario.push.REMOTE_MESSAGE_RICEVUTO");
        intent.putExtra("remoteMessage", message);
        this.startService(intent);
    }

    @Override
    public void onNewToken(String s) {
        UserSession.updatePushToken(getApplicationContext());
    }

}
