/*
 * Drives LmPushService through TestSupport.receive, with user 7 logged in, and reads back the
 * notifications it posts through the shadow NotificationManager. The tests cover each notification
 * type, bold markers, rejected entries, filtering by user, version and session, the four-second
 * alert window, vibration patterns and Parcelable round trips. MESSAGES is shared by the messaging
 * check and the parcelling check.
 */
package lanvario.lanvario.push;

import static lanvario.lanvario.TestSupport.badge;
import static lanvario.lanvario.TestSupport.context;
import static lanvario.lanvario.TestSupport.entry;
import static lanvario.lanvario.TestSupport.installLauncher;
import static lanvario.lanvario.TestSupport.logIn;
import static lanvario.lanvario.TestSupport.receive;
import static lanvario.lanvario.TestSupport.startService;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Parcel;
import android.text.Spanned;
import android.text.style.StyleSpan;

import androidx.core.app.NotificationCompat;

import app.util.UserSession;

import java.util.Arrays;

import lanvario.lanvario.ui.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

/** Push messages, handed over as Firebase would, become notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {
    /**
     * Shadow of the real NotificationManager, so posted notifications can be read back by id.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void logInMario() {
        // Each test starts with user 7 logged in, matching the utente id that most receive calls
        // pass.
        logIn(7, "token-di-mario");
        notifications = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * A group conversation with two senders. Its messages are listed newest first, and both the
     * style check and the parcelling check expect ciao (timestamp 1000) to come first.
     */
    static final String MESSAGES = "{numDaLeggere: 2, idDestinatario: 7,"
            + " conversazione: {id: 3, tipo: 'gruppo', nome: 'Amici', idInvio: 31},"
            + " mittenti: {'7': {id: 7, username: 'mario', avatar: 'file:///nessuna.png'},"
            + " '8': {id: 8, username: 'giulia', avatar: 'file:///nessuna.png'}},"
            + " messaggi: [{username: 'giulia', timestamp: 2000, contenuto: 'come va?', notifica: false, idMittente: 8},"
            + " {username: 'mario', timestamp: 1000, contenuto: 'ciao', notifica: false, idMittente: 7}]}";

    /**
     * The intent the PendingIntent was built from, read from its shadow.
     */
    private static Intent saved(PendingIntent intent) {
        return shadowOf(intent).getSavedIntent();
    }

    @Test
    public void eachTypeBecomesItsNotification() {
        // Registers a home screen that shows badges before the message arrives.
        installLauncher();
        ((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).notify(50, new Notification());
        // Notification 50 is posted first and listed for deletion, so its absence below shows that
        // the delete list removes it; the four entries cover types 0 to 3.
        receive(7, 195, "50",
                entry(51, 0, "x{b}Mario{/b} ha scritto", 0, null),
                entry(52, 1, "Nuovo commento", 0, "{idGruppoNotifiche: 9}"),
                entry(53, 2, "Richiesta di amicizia", 0, "{idUtente: 8}"),
                entry(54, 3, "Messaggi", 0, MESSAGES));
        assertNull(notifications.getNotification(50));

        Notification text = notifications.getNotification(51);
        assertEquals("Titolo 51", text.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The bold markers are stripped from the big text, and the characters around them, such as
        // the leading x, stay.
        assertEquals("xMario ha scritto", text.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Intent tap = saved(text.contentIntent);
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://www.lanvario.it/n/51", tap.getDataString());
        assertEquals(NotificationCompat.PRIORITY_HIGH, text.priority);

        Intent internal = saved(notifications.getNotification(52).contentIntent);
        assertEquals("https://www.lanvario.it/n/52", internal.getDataString());
        // Type 1 puts idGruppoNotifiche 9 into the tap intent.
        assertEquals(9, internal.getIntExtra("leggiNotificaId", 0));

        Notification request = notifications.getNotification(53);
        assertEquals("Accetta", request.actions[0].title.toString());
        assertEquals("Ignora", request.actions[1].title.toString());
        // The accept intent carries the notification id 53 and the idUtente 8 from the details.
        Intent accept = saved(request.actions[0].actionIntent);
        assertEquals(LmPushService.AZIONE_PUSH_ACCETTA_AMICIZIA, accept.getAction());
        assertEquals(53, accept.getIntExtra(LmPushService.CHIAVE_PUSH_ID_NOTIFICA_PUSH, 0));
        assertEquals(8, accept.getIntExtra(LmPushService.CHIAVE_PUSH_ID_UTENTE, 0));
        assertEquals(LmPushService.AZIONE_PUSH_IGNORA_AMICIZIA, saved(request.actions[1].actionIntent).getAction());

        Notification messages = notifications.getNotification(54);
        NotificationCompat.MessagingStyle style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(messages);
        // The user is mario, the sender whose id equals idDestinatario 7, and the type gruppo
        // makes it a group conversation.
        assertEquals("mario", style.getUser().getName().toString());
        assertEquals("Amici", style.getConversationTitle().toString());
        assertTrue(style.isGroupConversation());
        assertEquals(2, style.getMessages().size());
        // Messages come out oldest first: ciao (1000) before come va? (2000).
        assertEquals("ciao", style.getMessages().get(0).getText().toString());
        assertEquals("giulia", style.getMessages().get(1).getPerson().getName().toString());
        assertEquals("Rispondi", messages.actions[0].title.toString());
        assertEquals(LmPushService.CHIAVE_RISPONDI_MSG_INPUT, messages.actions[0].getRemoteInputs()[0].getResultKey());
        Intent reply = saved(messages.actions[0].actionIntent);
        assertEquals(LmPushService.AZIONE_PUSH_RISPONDI_MESSAGGIO, reply.getAction());
        // The reply intent carries the whole parsed notification as a Parcelable.
        PushMessagesReceived carried = reply.getParcelableExtra(LmPushService.CHIAVE_PUSH_NOTIFICA_PUSH);
        assertEquals(54, carried.getId());
        // Four notifications remain: 50 was deleted and 51 to 54 were posted.
        assertEquals(4, notifications.size());
        // The badge shows contatoreNotificheTotale, which receive always sets to 4.
        assertEquals(4, badge());
    }

    /**
     * Returns the plain text followed by each bold run after a '|', and fails on any StyleSpan
     * that is not bold. Example: a{b}xy{/b}z{b}w{/b} gives axyzw|xy|w.
     */
    private static String bold(Notification notification) {
        Spanned text = (Spanned) notification.extras.getCharSequence(Notification.EXTRA_TEXT);
        StringBuilder bold = new StringBuilder(text.toString());
        for (StyleSpan span : text.getSpans(0, text.length(), StyleSpan.class)) {
            assertEquals(Typeface.BOLD, span.getStyle());
            bold.append('|').append(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)));
        }
        return bold.toString();
    }

    @Test
    public void boldMarkersBecomeBoldSpans() {
        receive(7, 195, "",
                entry(61, 0, "a{b}xy{/b}z{b}w{/b}", 0, null),
                entry(62, 0, "{b}tutto{/b}", 0, null),
                entry(63, 0, "aperto {b}senza chiusura", 0, null),
                entry(64, 0, "nessun grassetto", 0, null));
        assertEquals("axyzw|xy|w", bold(notifications.getNotification(61)));
        assertEquals("tutto|tutto", bold(notifications.getNotification(62)));
        // An opening marker without its closing one stays as literal text and gets no span.
        assertEquals("aperto {b}senza chiusura", bold(notifications.getNotification(63)));
        assertEquals("nessun grassetto", bold(notifications.getNotification(64)));
    }

    @Test
    public void invalidEntriesAreSkippedAndTheOthersPosted() {
        // Entries rejected for an unknown type 9, a missing contenuto, an empty messaggi list and
        // details without idUtente; only entry 75 is posted.
        receive(7, 195, "",
                entry(71, 9, "tipo sconosciuto", 0, null),
                "{id: 72, tipo: 0, url: 'https://www.lanvario.it/', titolo: 'senza contenuto', vibrazione: 0, priorita: 0}",
                entry(73, 3, "nessun messaggio", 0, MESSAGES.replaceAll("messaggi: \\[.*\\]", "messaggi: []")),
                entry(74, 2, "senza utente", 0, "{}"),
                entry(75, 0, "valida", 0, null));
        assertEquals(1, notifications.size());
        assertNotNull(notifications.getNotification(75));
    }

    @Test
    public void messagesForOthersOrNewerVersionsPostNothing() {
        // Three rejected cases: the message is for user 8 while 7 is logged in, the minimum
        // version is 196 instead of the 195 used elsewhere, and no session is stored.
        receive(8, 195, "", entry(81, 0, "per giulia", 0, null));
        receive(7, 196, "", entry(82, 0, "versione nuova", 0, null));
        UserSession.clearSession(context());
        receive(7, 195, "", entry(83, 0, "senza sessione", 0, null));
        assertEquals(0, notifications.size());
    }

    /**
     * Time of the last audible alert as the service stored it, or 0 before any alert.
     */
    private static long alertTime() {
        return context().getSharedPreferences("lm_notifiche_push", Context.MODE_PRIVATE).getLong("timestamp_ultimo_alert", 0);
    }

    @Test
    public void alertsWithinFourSecondsOfTheLastAreSilent() {
        receive(7, 195, "", entry(91, 0, "prima", 1, null));
        long first = alertTime();
        // Vibration level 1 counts as an alert and stores the time.
        assertTrue(first > 0);
        receive(7, 195, "", entry(92, 0, "subito dopo", 2, null));
        // A second alert right after the first is silenced, so the stored time does not change.
        assertEquals(first, alertTime());
        // Moves the last alert 4.1 seconds into the past, just outside the window, so the next
        // alert sounds and updates the time.
        context().getSharedPreferences("lm_notifiche_push", Context.MODE_PRIVATE).edit()
                .putLong("timestamp_ultimo_alert", System.currentTimeMillis() - 4100).commit();
        receive(7, 195, "", entry(93, 0, "dopo 4 s", 2, null));
        assertTrue(alertTime() > first);
    }

    @Test
    public void vibrationLevelsGiveTheirPatternsAndSound() throws Exception {
        LmPushService service = Robolectric.buildService(LmPushService.class).create().get();
        // Expected vibrate arrays for levels 0 to 4: levels 0 and 4 have none, while every level
        // above 0 has a sound.
        long[][] patterns = {null, {0, 300, 150, 300}, {0, 500, 250, 500}, {0, 500, 250, 500, 500, 1000}, null};
        for (int level = 0; level <= 4; level++) {
            // The builder's mNotification field holds the Notification whose vibrate and sound are
            // checked.
            Notification built = ReflectionHelpers.getField(
                    service.buildNotification(PushNotification.fromJson(new JSONObject(entry(1, 0, "c", level, null)))), "mNotification");
            assertArrayEquals(patterns[level], built.vibrate);
            assertEquals(level > 0, built.sound != null);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends PushNotification> T roundTrip(T notification) {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(notification, 0);
        // Rewinds so that reading starts at the written data.
        parcel.setDataPosition(0);
        // PushNotification's class loader resolves the concrete subclass that was written.
        T read = parcel.readParcelable(PushNotification.class.getClassLoader());
        parcel.recycle();
        assertEquals(notification.getClass(), read.getClass());
        assertEquals(notification.getId(), read.getId());
        assertEquals(notification.getUrl(), read.getUrl());
        assertEquals(notification.getContent(), read.getContent());
        assertEquals(notification.getTitle(), read.getTitle());
        assertEquals(notification.getVibration(), read.getVibration());
        assertEquals(notification.getPriority(), read.getPriority());
        assertEquals(notification.getTimestamp(), read.getTimestamp());
        return read;
    }

    @Test
    public void everyTypeSurvivesParcelling() throws Exception {
        roundTrip(PushNotification.fromJson(new JSONObject(entry(1, 0, "testo", 1, null))));
        assertEquals(9, roundTrip((InternalNotification) PushNotification.fromJson(new JSONObject(entry(2, 1, "c", 0, "{idGruppoNotifiche: 9}")))).getGroupId());
        assertEquals(8, roundTrip((PushUserNotification) PushNotification.fromJson(new JSONObject(entry(3, 2, "c", 0, "{idUtente: 8}")))).getUserId());
        // The messages subclass also keeps its counts, its conversation, its messages in order and
        // its senders.
        PushMessagesReceived messages = roundTrip((PushMessagesReceived) PushNotification.fromJson(new JSONObject(entry(4, 3, "c", 0, MESSAGES))));
        assertEquals(2, messages.getUnreadCount());
        assertEquals(7, messages.getRecipientId());
        assertEquals(31, messages.getConversation().getSendId());
        assertEquals("Amici", messages.getConversation().getName());
        assertEquals(app.model.Conversation.ConversationType.GRUPPO, messages.getConversation().getType());
        assertEquals(Arrays.asList("ciao", "come va?"), Arrays.asList(messages.getMessages().get(0).getContent(), messages.getMessages().get(1).getContent()));
        assertEquals(8, messages.getMessages().get(1).getSenderId());
        assertEquals(2, messages.getSenders().size());
        // Both senders use the same avatar URL in MESSAGES, so this shows that the field survives,
        // not which sender sits at index 1.
        assertEquals("file:///nessuna.png", messages.getSenders().get(1).getAvatar());
    }
}
