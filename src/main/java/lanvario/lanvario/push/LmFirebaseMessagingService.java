/*
 * Receives Firebase Cloud Messaging events. Each incoming message is handed to LmPushService
 * inside an Intent, and a new registration token starts a push-token refresh in the user session.
 */
package lanvario.lanvario.push;

import android.content.Intent;

import app.util.UserSession;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class LmFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // RemoteMessage is Parcelable, so it can travel as an Intent extra to the service started
        // below.
        Intent intent = new Intent(this, LmPushService.class);
        intent.setAction(LmPushService.AZIONE_PUSH_REMOTE_MESSAGE_RICEVUTO);
        intent.putExtra(LmPushService.CHIAVE_PUSH_REMOTE_MESSAGE, message);
        this.startService(intent);
    }

    @Override
    public void onNewToken(String token) {
        // The token argument is not passed on; updatePushToken receives only the application
        // context.
        UserSession.updatePushToken(getApplicationContext());
    }

}
