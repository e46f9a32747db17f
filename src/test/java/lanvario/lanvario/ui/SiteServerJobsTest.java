/*
 * Runs the jobs that call the site's server against a SiteServer seeded from
 * stubs/server/seed.json. These are login and logout with push token upload, marking a
 * notification read, friend request buttons, inline replies from message pushes, image download
 * and redirect links. Before each test a new server starts, its origin goes into the
 * lanvario.origin system property, and any stored session is cleared, so the test starts logged
 * out. Server state such as friendships, pending requests, messages and push tokens is checked
 * through the server's own query methods. Work that finishes later is awaited with waitFor.
 */
package lanvario.lanvario.ui;

import static lanvario.lanvario.TestSupport.context;
import static lanvario.lanvario.TestSupport.entry;
import static lanvario.lanvario.TestSupport.forgetFileProviderRoots;
import static lanvario.lanvario.TestSupport.logIn;
import static lanvario.lanvario.TestSupport.nextStarted;
import static lanvario.lanvario.TestSupport.receive;
import static lanvario.lanvario.TestSupport.startService;
import static lanvario.lanvario.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;

import androidx.core.app.RemoteInput;

import app.util.UserSession;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import lanvario.lanvario.push.LmFirebaseMessagingService;
import lanvario.lanvario.push.LmPushService;
import lanvario.lanvario.push.PushNotification;
import lanvario.server.SiteServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** The jobs that talk to the site's server, against its stand-in in stubs/server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class SiteServerJobsTest {
    /**
     * A new server for every test, so changes made to the seed data never carry into the next
     * test.
     */
    private SiteServer server;

    @Before
    public void startServer() throws Exception {
        // Started with port 0 as the second argument; the address in use is read back from
        // origin() and not built by hand.
        server = SiteServer.start(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8), 0);
        System.setProperty("lanvario.origin", server.origin());
        // Clears any session left by an earlier test in the same process.
        UserSession.clearSession(context());
    }

    @After
    public void stopServer() {
        // The property is removed before the server stops, so nothing run later reads an origin
        // that no longer answers.
        System.clearProperty("lanvario.origin");
        server.stop();
    }

    /**
     * onLoginEseguito works from the ld_uslg cookie for the origin. The session for user 7 is
     * stored later, hence the wait on the idUtente preference, and the instance-id token is then
     * found registered for user 7. Logout clears the session.
     */
    @Test
    public void loginSendsPushTokenAndStoresSessionLogoutClearsIt() throws Exception {
        App app = new App();
        CookieManager.getInstance().setCookie(server.origin(), "ld_uslg=token-di-mario");
        app.page.onLoginEseguito();
        waitFor(() -> context().getSharedPreferences("lm_utente_sessione", Context.MODE_PRIVATE).getLong("idUtente", 0) == 7);
        assertEquals(7, UserSession.getInstance(context()).getUserId());
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(token, server.pushToken(7));

        CookieManager.getInstance().removeAllCookies(null);
        app.page.onLogoutEseguito();
        assertNull(UserSession.getInstance(context()));

        CookieManager.getInstance().setCookie(server.origin(), "ld_uslg=token-di-giulia");
        // A new token reported through onNewToken is uploaded for the user the cookie now names,
        // 8. The wait compares with the instance-id token read earlier, not with the string passed
        // to onNewToken.
        Robolectric.buildService(LmFirebaseMessagingService.class).create().get().onNewToken("nuovo");
        waitFor(() -> token.equals(server.pushToken(8)));
    }

    /**
     * A cookie the server does not know gives no push token for user 7 or 8, and the idUtente
     * preference stays 0.
     */
    @Test
    public void unknownLoginCookieStoresNoSession() {
        App app = new App();
        CookieManager.getInstance().setCookie(server.origin(), "ld_uslg=sconosciuto");
        app.page.onLoginEseguito();
        waitFor(() -> server.pushToken(7) == null && server.pushToken(8) == null);
        assertEquals(0, context().getSharedPreferences("lm_utente_sessione", Context.MODE_PRIVATE).getLong("idUtente", 0));

        // A login cookie without a value is no login.
        CookieManager.getInstance().setCookie(server.origin(), "ld_uslg=");
        app.page.onLoginEseguito();
        assertNull(UserSession.getInstance(context()));
    }

    /**
     * With the leggiNotificaId extra on a view intent, notification 5 is marked read on the
     * server. The test waits because this happens later.
     */
    @Test
    public void notificationLinkMarksNotificationRead() {
        logIn(7, "token-di-mario");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.lanvario.it/utente/notifiche"));
        intent.putExtra("leggiNotificaId", 5);
        new App(intent);
        waitFor(() -> server.isRead(5));
    }

    /**
     * Service intent like the one a friend request button sends. It carries push notification id
     * 40 and the requester's user id.
     */
    private static Intent friendAction(String action, int userId) {
        return new Intent(context(), LmPushService.class).setAction(action)
                .putExtra(LmPushService.CHIAVE_PUSH_ID_NOTIFICA_PUSH, 40).putExtra(LmPushService.CHIAVE_PUSH_ID_UTENTE, userId);
    }

    /**
     * Accepting 8 makes 7 and 8 friends and clears the request. Ignoring 9 clears that request
     * without a friendship, and so far no error notification exists. Accepting 8 again finds
     * nothing pending, so the service posts notification id 1 tagged erroreAmicizia with the
     * server's message.
     */
    @Test
    public void friendRequestAcceptIgnoreAndServerError() {
        logIn(7, "token-di-mario");
        startService(LmPushService.class, friendAction(LmPushService.AZIONE_PUSH_ACCETTA_AMICIZIA, 8));
        assertTrue(server.areFriends(7, 8));
        assertFalse(server.isPending(8, 7));
        startService(LmPushService.class, friendAction(LmPushService.AZIONE_PUSH_IGNORA_AMICIZIA, 9));
        assertFalse(server.isPending(9, 7));
        assertFalse(server.areFriends(7, 9));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));
        assertNull(notifications.getNotification("erroreAmicizia", 1));

        startService(LmPushService.class, friendAction(LmPushService.AZIONE_PUSH_ACCETTA_AMICIZIA, 8));
        Notification error = notifications.getNotification("erroreAmicizia", 1);
        assertEquals("Nessuna richiesta di amicizia da gestire", error.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /**
     * Payload for a message push in relaxed JSON, with unquoted keys and single quotes, which
     * org.json accepts. sendId fills both the conversation id and idInvio.
     */
    private static String conversation(String type, long sendId) {
        return "{numDaLeggere: 1, idDestinatario: 7, conversazione: {id: " + sendId + ", tipo: '" + type + "', nome: null, idInvio: " + sendId + "},"
                + " mittenti: {'7': {id: 7, username: 'mario', avatar: 'file:///nessuna.png'}},"
                + " messaggi: [{username: 'mario', timestamp: 1, contenuto: 'ciao', notifica: false, idMittente: 7}]}";
    }

    /**
     * Builds the reply action intent for a message push posted as id 60. It carries the
     * PushNotification parsed from that entry and the typed text.
     */
    private static Intent reply(String tipo, long sendId, String text) throws Exception {
        JSONObject notification = new JSONObject(entry(60, 3, "c", 0, conversation(tipo, sendId)));
        return typed(new Intent(context(), LmPushService.class).setAction(LmPushService.AZIONE_PUSH_RISPONDI_MESSAGGIO)
                .putExtra(LmPushService.CHIAVE_PUSH_NOTIFICA_PUSH, PushNotification.fromJson(notification)), text);
    }

    /** The text typed in the notification's reply field, as Android adds it to the intent. */
    private static Intent typed(Intent intent, String text) {
        // addResultsToIntent puts the bundle into the intent's ClipData, where
        // RemoteInput.getResultsFromIntent looks for it. A plain extra would not be found that
        // way.
        Bundle results = new Bundle();
        results.putCharSequence(LmPushService.CHIAVE_RISPONDI_MSG_INPUT, text);
        RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder(LmPushService.CHIAVE_RISPONDI_MSG_INPUT).build()}, intent, results);
        return intent;
    }

    /**
     * Gives null when no notification with that id is posted.
     */
    private static Notification posted(int id) {
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static String postedText(int id) {
        return posted(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Presses a notification's button, then runs the service intent it sends, as Android does. */
    private static void press(int id, int button, Intent fillIn) throws Exception {
        // send merges the fill-in intent, such as the typed reply, into the button's PendingIntent
        // intent. The service it starts is only recorded by Robolectric, so the next started
        // service is run here by hand.
        posted(id).actions[button].actionIntent.send(context(), 0, fillIn);
        startService(LmPushService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /**
     * Two requests arrive as separate notifications, 204 and 205. Button 0 on 204 accepts 8 and
     * leaves the request from 9 pending. Button 1 on 205 clears it without a friendship. Each
     * press removes only its own notification.
     */
    @Test
    public void eachFriendRequestsButtonsActOnItsOwnPerson() throws Exception {
        logIn(7, "token-di-mario");
        receive(7, 195, "", entry(204, 2, "Richiesta", 0, "{idUtente: 8}"), entry(205, 2, "Richiesta", 0, "{idUtente: 9}"));
        press(204, 0, null);
        assertTrue(server.areFriends(7, 8));
        assertTrue(server.isPending(9, 7));
        assertNull(posted(204));
        assertNotNull(posted(205));

        press(205, 1, null);
        assertFalse(server.isPending(9, 7));
        assertFalse(server.areFriends(7, 9));
        assertNull(posted(205));
    }

    /**
     * Replying on notification 230 stores the message in server conversation 30 only and leaves 31
     * empty. The reply replaces the text of 230, while 231 keeps its Rispondi action.
     */
    @Test
    public void replyOnTheOlderOfTwoConversationsReachesItsOwn() throws Exception {
        logIn(7, "token-di-mario");
        receive(7, 195, "", entry(230, 3, "Messaggi", 0, conversation("due", 8)), entry(231, 3, "Messaggi", 0, conversation("gruppo", 31)));
        press(230, 0, typed(new Intent(), "ciao Giulia"));
        assertEquals(Collections.singletonList("7: ciao Giulia"), server.messages(30));
        assertEquals(Collections.emptyList(), server.messages(31));
        assertEquals("Messaggio inviato", postedText(230));
        assertEquals("Rispondi", posted(231).actions[0].title.toString());
    }

    /**
     * A reply in a two-person conversation lands in conversation 30, and one in group 31 lands in
     * 31. Notification 60 is replaced with the sent text.
     */
    @Test
    public void inlineReplyIsSentAndReplacesTheNotification() throws Exception {
        logIn(7, "token-di-mario");
        startService(LmPushService.class, reply("due", 8, "ciao Giulia"));
        assertEquals(Collections.singletonList("7: ciao Giulia"), server.messages(30));
        assertEquals("Messaggio inviato", postedText(60));

        startService(LmPushService.class, reply("gruppo", 31, "ciao a tutti"));
        assertEquals(Collections.singletonList("7: ciao a tutti"), server.messages(31));
    }

    /**
     * Group 32 gets no message. The reply is stored in the direct conversation between 7 and 9,
     * whose id is found through server.between.
     */
    @Test
    public void replyToGroupOfTwoIsResentToThePerson() throws Exception {
        logIn(7, "token-di-mario");
        startService(LmPushService.class, reply("gruppo", 32, "solo per te"));
        assertEquals(Collections.emptyList(), server.messages(32));
        assertEquals(Collections.singletonList("7: solo per te"), server.messages(server.between(7, 9).id));
        assertEquals("Messaggio inviato", postedText(60));
    }

    /**
     * A reply to group 99 cannot be delivered, so notification 60 says the message was not sent.
     */
    @Test
    public void replyThatCannotBeDeliveredSaysNotSent() throws Exception {
        logIn(7, "token-di-mario");
        startService(LmPushService.class, reply("gruppo", 99, "nessuno"));
        assertEquals("Messaggio non inviato", postedText(60));
    }

    @Test
    public void imageLinkIsSavedUnderPicturesAndOpened() throws Exception {
        forgetFileProviderRoots();
        logIn(7, "token-di-mario");
        // Pictures under the external storage, as on a device
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        App app = new App();
        assertTrue(shadowOf(app.webView).getWebViewClient().shouldOverrideUrlLoading(app.webView, server.origin() + "/img.php?id=foto"));
        Intent opened = nextStarted(app.activity, Intent.ACTION_VIEW);
        assertEquals("image/*", opened.getType());
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Lanvario/foto.png");
        assertTrue(saved.length() > 0);
        assertTrue(opened.getData().toString().endsWith("/foto.png"));
    }

    /**
     * A roggan.php link is not loaded in the WebView. Its target, as the server gives it, is
     * opened through ACTION_VIEW.
     */
    @Test
    public void redirectLinkOpensItsTarget() {
        logIn(7, "token-di-mario");
        App app = new App();
        assertTrue(shadowOf(app.webView).getWebViewClient().shouldOverrideUrlLoading(app.webView, server.origin() + "/roggan.php?id=1"));
        Intent opened = nextStarted(app.activity, Intent.ACTION_VIEW);
        assertEquals(Uri.parse("https://esempio.example/offerta"), opened.getData());
    }
}
