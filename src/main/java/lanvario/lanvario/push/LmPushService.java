/*
 * Runs each push job on the IntentService worker thread, one intent at a time. onHandleIntent
 * turns the action string into a job. An incoming Firebase message is checked against the current
 * session; then its delete list cancels shown notifications and its create list is parsed by
 * PushNotification.fromJson and posted through showNotification and buildNotification. The buttons
 * built there send intents back to this service to accept or ignore a friend request or to send a
 * typed reply. Those jobs post to the server through ApiClient.postSync and then show a result
 * notification. A timestamp in shared preferences keeps audible alerts at least four seconds
 * apart.
 */
package lanvario.lanvario.push;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.koushikdutta.ion.Ion;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import app.api.ApiClient;
import app.api.ApiClient.ResponseHandler;
import app.model.Conversation;
import app.model.Conversation.ConversationType;
import app.model.Notification;
import app.model.User;
import app.util.AppUtils;
import app.util.UserSession;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import lanvario.lanvario.R;
import lanvario.lanvario.ui.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LmPushService extends IntentService {

    /**
     * Channel id for every notification posted here. On Android O and later the channel must be
     * created in onCreate before any notify call uses it.
     */
    private static final String CANALE_LM = "DEFAULT_LM_CHANNEL";

    /**
     * Intent actions this service handles. onHandleIntent accepts only these five and drops any
     * other action.
     */
    public static final String AZIONE_PUSH_REMOTE_MESSAGE_RICEVUTO = "lanvario.lanvario.push.REMOTE_MESSAGE_RICEVUTO";

    public static final String AZIONE_PUSH_ELIMINA_NOTIFICA_PUSH = "lanvario.lanvario.push.ELIMINA_NOTIFICA";

    public static final String AZIONE_PUSH_ACCETTA_AMICIZIA = "lanvario.lanvario.push.ACCETTA_RICHIESTA_AMICIZIA";

    public static final String AZIONE_PUSH_IGNORA_AMICIZIA = "lanvario.lanvario.push.IGNORA_RICHIESTA_AMICIZIA";

    public static final String AZIONE_PUSH_RISPONDI_MESSAGGIO = "lanvario.lanvario.push.RISPONDI_MSG_CONVERSAZIONE";



    /**
     * Extra keys: the Firebase message, the notification id (used for cancel and as PendingIntent
     * request code), the parcelled message notification, and the user id of a friend request.
     */
    public static final String CHIAVE_PUSH_REMOTE_MESSAGE = "remoteMessage";

    public static final String CHIAVE_PUSH_ID_NOTIFICA_PUSH = "idNotificaPush";

    public static final String CHIAVE_PUSH_NOTIFICA_PUSH = "notificaPush";

    public static final String CHIAVE_PUSH_ID_UTENTE = "idUtente";

    /**
     * RemoteInput result key. The same key is used to build the reply action and to read its text
     * back in getReplyText.
     */
    public static final String CHIAVE_RISPONDI_MSG_INPUT = "RISPONDI_MESSAGGIO";

    /**
     * Key in the message data map holding the server's total count, which is applied as the
     * launcher badge.
     */
    private static final String BUNDLE_CONTATORE_MESSAGGI = "contatoreNotificheTotale";

    /**
     * Milliseconds. A notification arriving within this time of the last audible alert is posted
     * silently.
     */
    private static final long INTERVALLO_TRA_NOTIFICHE_SONORE = 4000;

    public LmPushService() {
        super("LmPushService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each guard drops the intent without notice: no intent, no action or no extras leaves
        // nothing to act on.
        if (intent == null) {
            return;
        }
        String intentAction = intent.getAction();
        if (intentAction == null) {
            return;
        }
        Bundle azioneExtras = intent.getExtras();
        if (azioneExtras == null) {
            return;
        }
        // The action is first reduced to a code so that ignore and accept can share one branch
        // below. The code -1 matches no case, so unknown actions do nothing.
        int tipoAzione;
        switch (intentAction) {
            case AZIONE_PUSH_REMOTE_MESSAGE_RICEVUTO:
                tipoAzione = 0;
                break;
            case AZIONE_PUSH_ELIMINA_NOTIFICA_PUSH:
                tipoAzione = 1;
                break;
            case AZIONE_PUSH_IGNORA_AMICIZIA:
                tipoAzione = 2;
                break;
            case AZIONE_PUSH_ACCETTA_AMICIZIA:
                tipoAzione = 3;
                break;
            case AZIONE_PUSH_RISPONDI_MESSAGGIO:
                tipoAzione = 4;
                break;
            default:
                tipoAzione = -1;
                break;
        }
        switch (tipoAzione) {
            case 0:
                // Missing keys are skipped rather than treated as errors, so a malformed intent
                // has no effect.
                if (azioneExtras.containsKey(CHIAVE_PUSH_REMOTE_MESSAGE)) {
                    RemoteMessage message = Objects.requireNonNull(azioneExtras.getParcelable(CHIAVE_PUSH_REMOTE_MESSAGE));
                    handleRemoteMessage(message);
                }
                break;
            case 1:
                if (azioneExtras.containsKey(CHIAVE_PUSH_ID_NOTIFICA_PUSH)) {
                    int idNotifica = azioneExtras.getInt(CHIAVE_PUSH_ID_NOTIFICA_PUSH);
                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                    // cancel by id alone removes only the untagged notification with that id; the
                    // tagged friend-error notification is not affected.
                    dismissNotification(notificationManager, idNotifica);
                }
                break;
            case 2:
            case 3:
                if (azioneExtras.containsKey(CHIAVE_PUSH_ID_NOTIFICA_PUSH)
                    && azioneExtras.containsKey(CHIAVE_PUSH_ID_UTENTE)) {
                    int idNotifica = azioneExtras.getInt(CHIAVE_PUSH_ID_NOTIFICA_PUSH);
                    int idUtente = azioneExtras.getInt(CHIAVE_PUSH_ID_UTENTE);
                    // The action string is passed on because handleFriendAction uses it to tell
                    // accept from ignore.
                    handleFriendAction(idNotifica, idUtente, intentAction);
                }
                break;
            case 4:
                if (azioneExtras.containsKey(CHIAVE_PUSH_NOTIFICA_PUSH)) {
                    // A null reply means the intent carries no RemoteInput text. The reply is then
                    // dropped and no status notification is shown.
                    CharSequence risposta = getReplyText(CHIAVE_RISPONDI_MSG_INPUT, intent);
                    if (risposta == null) {
                        return;
                    }
                    PushMessagesReceived mNotificaPush = azioneExtras.getParcelable(CHIAVE_PUSH_NOTIFICA_PUSH);
                    sendReply(mNotificaPush, risposta);
                }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Notification channels exist only from Android O. On older versions the builders ignore
        // the channel id, so nothing needs creating.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nMgr == null) {
            return;
        }
        String nomeCanale = getResources().getString(R.string.push_channel_nome);
        NotificationChannel canale = new NotificationChannel(CANALE_LM, nomeCanale, NotificationManager.IMPORTANCE_DEFAULT);
        // Creating a channel whose id already exists does not add a second one, so this can run on
        // every service creation.
        nMgr.createNotificationChannel(canale);
    }

    private CharSequence getReplyText(String key, Intent intent) {
        // Returns null when the intent has no RemoteInput results, and also when the results have
        // nothing under the given key.
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            return remoteInput.getCharSequence(key);
        }
        return null;
    }


    /**
     * Stores the wall-clock time of the latest audible alert. buildNotification calls this only
     * for a notification that still has vibration.
     */
    private void saveAlertTimestamp() {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong("timestamp_ultimo_alert", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Returns 0 if no alert was ever stored, so the first notification is never silenced by the
     * interval check.
     */
    private long getLastAlertTime() {
        SharedPreferences shPrefs = getPreferences();
        return shPrefs.getLong("timestamp_ultimo_alert", 0);
    }

    /**
     * Removes the friend-request notification first, so its buttons disappear whatever the server
     * replies. Then it posts the choice with the session token and the other user's id.
     */
    private void handleFriendAction(final int idNotifica, final int idDestinatario, String azioneIntent) {
        final UserSession userSession = UserSession.getInstance(getApplicationContext());
        if (userSession == null) {
            return;
        }
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        dismissNotification(notificationManager, idNotifica);
        RequestParams p = new RequestParams();
        p.put("token_accesso_utente", userSession.getAccessToken());
        p.put("id_destinatario", idDestinatario);
        // Any action other than accept is sent as "ignora".
        boolean isAccettato = AZIONE_PUSH_ACCETTA_AMICIZIA.equals(azioneIntent);
        p.put("azione", isAccettato ? "accetta" : "ignora");
        ApiClient.postSync("relazioni/modifica_relazione", p, new ResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // Here "errore" is read as a boolean. Only an error reply produces feedback;
                    // on success nothing is shown, because the request notification is already
                    // gone.
                    if (response.getBoolean("errore")) {
                        String errorMsg = response.getString("messaggio");
                        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                        bigTextStyle.bigText(errorMsg);
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), CANALE_LM);
                        mBuilder.setSmallIcon(R.drawable.ic_lm_amici);
                        mBuilder.setContentTitle(getString(R.string.errore));
                        mBuilder.setContentText(errorMsg);
                        mBuilder.setStyle(bigTextStyle);
                        // The tag plus the fixed id 1 keeps a single error notification: a later
                        // failure replaces it, and it cannot clash with untagged push
                        // notifications that use server ids.
                        notificationManager.notify("erroreAmicizia", 1, mBuilder.build());
                    }
                } catch (JSONException e) {
                    // A reply without the expected fields is only logged; the user sees no error.
                    AppUtils.logException("pushService/rispondiAmicizia", e);
                }
            }
        });
    }


    /**
     * Sends the typed reply, then re-posts under the message notification's own id. This replaces
     * the conversation notification with a short sent or not-sent status.
     */
    private void sendReply(PushMessagesReceived notifica, CharSequence replyText) {
        UserSession userSession = UserSession.getInstance(getApplicationContext());
        if (userSession == null) {
            return;
        }
        Conversation conversation = notifica.getConversation();
        // The conversation type travels in its string form, the same form sendMessage compares
        // against when deciding on the group retry.
        String resultSend = sendMessage(
            conversation.getSendId(),
            conversation.getType().toString(),
            replyText,
            userSession);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        NotificationCompat.Builder mBuilder;
        // A null result means no sent message came back. This covers error codes, JSON failures,
        // and a handler that had not run when postSync returned.
        if (resultSend == null) {
            mBuilder = new NotificationCompat.Builder(getApplicationContext(), CANALE_LM);
            mBuilder.setSmallIcon(R.drawable.ic_lm_rimuovi);
            mBuilder.setContentText(getString(R.string.messaggio_non_inviato));
        } else {
            mBuilder = new NotificationCompat.Builder(getApplicationContext(), CANALE_LM);
            mBuilder.setSmallIcon(R.drawable.ic_lm_messaggi);
            mBuilder.setContentText(getString(R.string.messaggio_inviato));
        }
        notificationManager.notify(notifica.getId(), mBuilder.build());
    }

    /**
     * Posts one message and returns the content the server echoes back, or null. The handler
     * writes into a one-element array because an anonymous class can capture only effectively
     * final locals. The array is read after postSync returns, so it is set only if the handler ran
     * before then.
     */
    private String sendMessage(long sendId, final String tipoConversazione, CharSequence replyText, UserSession userSession) {
        RequestParams mSendMessageParams = new RequestParams();
        mSendMessageParams.put("token_accesso_utente", userSession.getAccessToken());
        mSendMessageParams.put("tipo_conversazione", tipoConversazione);
        mSendMessageParams.put("id", sendId);
        mSendMessageParams.put("contenuto", replyText);
        final String[] risultatoSend = {null};
        ApiClient.postSync("messaggi/invia_messaggio", mSendMessageParams, new ResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // Here "errore" is a numeric code: 0 means sent, 2 can trigger the group
                    // retry, and any other value leaves the result null.
                    int errorCode = response.getInt("errore");
                    String messaggio;
                    if (errorCode == 2) {
                        // Nei gruppi si riprova inviando il messaggio direttamente al destinatario
                        if (tipoConversazione.equals(ConversationType.GRUPPO.toString())) {
                            // Example: a group send answered with code 2 and idUtenteDestinatario
                            // 42 is resent as a two-person conversation to id 42, and the retry's
                            // result becomes this call's result. A retry answered with 2 again
                            // stops there, because its type is no longer the group type.
                            long idUtenteDestinatario = response.getLong("idUtenteDestinatario");
                            risultatoSend[0] = LmPushService.this.sendMessage(
                                idUtenteDestinatario,
                                ConversationType.DUE.toString(),
                                replyText,
                                userSession);
                        }
                    } else if (errorCode == 0) {
                        messaggio = response.getJSONObject("messaggio").getString("contenuto");
                        risultatoSend[0] = messaggio;
                    }
                } catch (JSONException e) {
                    AppUtils.logException("pushService/inviaMessaggio", e);
                }
            }
        });
        return risultatoSend[0];
    }

    /**
     * Used both for server-requested deletions and for clearing a friend-request notification once
     * the user has chosen.
     */
    private void dismissNotification(NotificationManagerCompat notificationManager, int idNotifica) {
        notificationManager.cancel(idNotifica);
        AppUtils.logDebug("pushService/notificaEliminata", "Notifica " + idNotifica + " eliminata");
    }

    private void handleRemoteMessage(RemoteMessage remoteMessage) {
        // An empty data map carries nothing to apply, so the message is skipped.
        Map<String, String> messageData = remoteMessage.getData();
        if (messageData.size() < 1) {
            return;
        }
        AppUtils.logDebug("pushService/onRemoteMessage", messageData.toString());
        // 195 is the app version used in this check. A message whose versioneMinima is above it
        // (for example 200) is skipped; 195 or lower is handled.
        if (195 < Integer.valueOf(messageData.get("versioneMinima"))) {
            AppUtils.logWarning("pushService/onRemoteMessage", "Versiona APP " + 195 + " non supporta");
            return;
        }
        try {
            UserSession userSession = UserSession.getInstance(getApplicationContext());
            JSONObject jsObj = new JSONObject(messageData.get("utente"));
            long destinatario = jsObj.getLong("id");
            // The message is applied only when a session exists and its user id equals the
            // addressee's id, so a push meant for another account is dropped.
            if (userSession == null || userSession.getUserId() != destinatario) {
                AppUtils.logWarning("pushService/onRemoteMessage", "Sessione non valida, messaggio ignorato, destinatario: " + destinatario);
                return;
            }
            jsObj = new JSONObject(messageData.get("notifiche"));
            // Deletions run before creations, so a message that deletes and recreates the same id
            // ends with the new notification shown.
            JSONArray eliminare = jsObj.getJSONArray("eliminare");
            int lenArrayEliminare = eliminare.length();
            int idNotificaElimina;
            if (lenArrayEliminare > 0) {
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                for (int k = 0; k < lenArrayEliminare; k++) {
                    idNotificaElimina = eliminare.getInt(k);
                    dismissNotification(notificationManager, idNotificaElimina);
                }
            }
            JSONArray creare = jsObj.getJSONArray("creare");
            for (int k = 0; k < creare.length(); k++) {
                JSONObject notificaObj = creare.getJSONObject(k);
                // Each entry is parsed on its own. An invalid one is logged and skipped without
                // stopping the rest.
                try {
                    PushNotification notificaPush = PushNotification.fromJson(notificaObj);
                    AppUtils.logDebug(
                        "pushService/creaNotifica",
                        "Notifica " + notificaPush.getId() + " (" + notificaPush.getTimestamp() + ") creata: " + notificaPush.toString()
                    );
                    showNotification(notificaPush);
                } catch (PushNotification.InvalidNotificationException e) {
                    AppUtils.logException("pushService/notificaToBroadcast/crea", e);
                }
            }
            // The badge is set after all notifications are handled, from the server's total rather
            // than a local tally.
            int contatoreTotale = Integer.valueOf(messageData.get(BUNDLE_CONTATORE_MESSAGGI));
            AppUtils.logDebug("pushService/badge", String.valueOf(contatoreTotale));
            me.leolin.shortcutbadger.ShortcutBadger.applyCount(this, contatoreTotale);
        } catch (JSONException e) {
            AppUtils.logException("pushService/onRemoteMessage", e);
        }
    }

    /**
     * Private preferences file; this class stores only the last-alert timestamp in it.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences("lm_notifiche_push", Context.MODE_PRIVATE);
    }

    private void showNotification(PushNotification notificaPush) {
        AppUtils.logDebug(
            "pushService/inviaNotifica",
            "Notifica " + notificaPush.getId() + " (" + notificaPush.getTimestamp() + ") -> invio al notification manager"
        );
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        // Example: after an audible alert at time t, a notification at t+3000 ms has its vibration
        // cleared. buildNotification then adds no sound or vibration and does not update the
        // timestamp, so one at t+5000 ms is audible again.
        if (System.currentTimeMillis() - getLastAlertTime() < INTERVALLO_TRA_NOTIFICHE_SONORE) {
            notificaPush.disableVibration();
        }
        // Posting with an id already shown replaces that notification, which lets a conversation
        // update in place.
        notificationManager.notify(notificaPush.getId(), buildNotification(notificaPush).build());
    }

    /**
     * Builds the notification for one parsed push in this order: bold markup turned into spans,
     * shared look, alert settings, then the intents, actions and style for its type. Image loads
     * block the calling thread, and an audible notification also records the alert time.
     */
    public NotificationCompat.Builder buildNotification(PushNotification notificaPush) {
        String contenuto = notificaPush.getContent();
        ArrayList<Integer> posInizioParole = new ArrayList<>();
        ArrayList<Integer> posFineParole = new ArrayList<>();
        String tmpContenuto = contenuto;
        int posInizioGrassetto = tmpContenuto.indexOf("{b}");
        final int TAG_TIPO_TESTO_LENGTH = 3;

        // Rimuove i tag {b}...{/b} e ne ricorda le posizioni per applicare il grassetto
        int posFineGrassetto;
        // Each pass removes the first {b} and the first {/b} and records the bold range in the
        // shortened text. Example: "ab{b}cd{/b}ef" gives open 2 and close 7, which yields "abcdef"
        // and the range 2 to 7-3=4, i.e. "cd". The end moves back three because the
        // three-character {b} before it was removed; the +1 also skips the four-character {/b}.
        while (posInizioGrassetto >= 0 &&
            (posFineGrassetto = tmpContenuto.indexOf("{/b}")) >= 0) {
            tmpContenuto =
                tmpContenuto.substring(0, posInizioGrassetto) +
                    tmpContenuto.substring(
                        posInizioGrassetto + TAG_TIPO_TESTO_LENGTH,
                        posFineGrassetto
                    ) +
                    tmpContenuto.substring(posFineGrassetto + TAG_TIPO_TESTO_LENGTH + 1);
            posInizioParole.add(posInizioGrassetto);
            posFineParole.add(posFineGrassetto - TAG_TIPO_TESTO_LENGTH);
            posInizioGrassetto = tmpContenuto.indexOf("{b}");
        }
        // The recorded end indices are exclusive, matching SPAN_EXCLUSIVE_EXCLUSIVE below.
        Spannable contenutoGrassetto = new SpannableString(tmpContenuto);
        for (int k = 0; k < posInizioParole.size(); k++) {
            contenutoGrassetto.setSpan(
                new StyleSpan(Typeface.BOLD),
                posInizioParole.get(k),
                posFineParole.get(k),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CANALE_LM);
        mBuilder.setSmallIcon(R.drawable.ic_lm_push);
        mBuilder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.lmBlu));
        mBuilder.setContentTitle(notificaPush.getTitle());
        mBuilder.setContentText(contenutoGrassetto);
        // The light blinks one second on and two seconds off, in the lmBlu colour.
        final int TEMPO_LUCE_ON = 1000;
        final int TEMPO_LUCE_OFF = 2000;
        mBuilder.setLights(ContextCompat.getColor(getApplicationContext(), R.color.lmBlu), TEMPO_LUCE_ON, TEMPO_LUCE_OFF);
        mBuilder.setAutoCancel(true);

        // The image is loaded by waiting on Ion's future. A failure only drops the large icon, and
        // the notification is still built.
        if (notificaPush.hasImage()) {
            try {
                mBuilder.setLargeIcon(Ion.with(this).load(notificaPush.getImageUrl()).asBitmap().get());
            } catch (InterruptedException | ExecutionException err) {
                AppUtils.logException("pushService/creaOggettoNotification", err);
            }
        }
        // Any positive vibration level also adds the default notification sound. Levels 1 to 3
        // choose patterns given as delay then on/off pairs in ms; any other positive level adds
        // sound but no pattern.
        if (notificaPush.hasVibration()) {
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            switch (notificaPush.getVibration()) {
                case 1:
                    mBuilder.setVibrate(new long[]{0, 300, 150, 300});
                    break;
                case 2:
                    mBuilder.setVibrate(new long[]{0, 500, 250, 500});
                    break;
                case 3:
                    mBuilder.setVibrate(new long[]{0, 500, 250, 500, 500, 1000});
                    break;
            }
            saveAlertTimestamp();
        }
        // Priority 1 maps to high and 2 to max; any other value keeps the builder default.
        switch (notificaPush.getPriority()) {
            case 1:
                mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                break;
            case 2:
                mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                break;
        }
        // Set for types shown as plain expandable text. When true, it replaces any style set
        // earlier with the bold text.
        boolean mostraBigTextStyle = false;
        Intent notificationIntent;
        int intentFlags = PendingIntent.FLAG_ONE_SHOT;

        PendingIntent pendingIntent = null;
        // Activity PendingIntents use request code 0, so they are told apart by action and data
        // URI. That is why each activity intent carries the notification url. Service
        // PendingIntents, and the reply button that opens the app before Android N, use the
        // notification's id, so each notification's buttons act on it and never share the
        // one-shot PendingIntent of its tap.
        if (notificaPush instanceof InternalNotification) {
            notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationIntent.setData(Uri.parse(notificaPush.getUrl()));
            // MainActivity can read the group id under the "leggiNotificaId" extra.
            notificationIntent.putExtra("leggiNotificaId", ((InternalNotification) notificaPush).getGroupId());
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, intentFlags);
            mBuilder.setContentIntent(pendingIntent);
            mostraBigTextStyle = true;
        } else if (notificaPush instanceof PushUserNotification) {
            // Accept and ignore differ only by action, so they are separate PendingIntents.
            // UPDATE_CURRENT rewrites the extras of an existing one with the same action and id.
            intentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            notificationIntent = new Intent(this, LmPushService.class);
            notificationIntent.setAction(AZIONE_PUSH_ACCETTA_AMICIZIA);
            notificationIntent.putExtra(CHIAVE_PUSH_ID_NOTIFICA_PUSH, notificaPush.getId());
            notificationIntent.putExtra(CHIAVE_PUSH_ID_UTENTE, ((PushUserNotification) notificaPush).getUserId());
            pendingIntent = PendingIntent.getService(this, notificaPush.getId(), notificationIntent, intentFlags);
            mBuilder.addAction(R.drawable.ic_lm_ok, getString(R.string.accetta), pendingIntent);
            notificationIntent = new Intent(this, LmPushService.class);
            notificationIntent.setAction(AZIONE_PUSH_IGNORA_AMICIZIA);
            notificationIntent.putExtra(CHIAVE_PUSH_ID_NOTIFICA_PUSH, notificaPush.getId());
            notificationIntent.putExtra(CHIAVE_PUSH_ID_UTENTE, ((PushUserNotification) notificaPush).getUserId());
            pendingIntent = PendingIntent.getService(this, notificaPush.getId(), notificationIntent, intentFlags);
            mBuilder.addAction(R.drawable.ic_lm_rimuovi, getString(R.string.ignora), pendingIntent);
            notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationIntent.setData(Uri.parse(notificaPush.getUrl()));
            // Tapping the body opens the app at the notification url instead of answering the
            // request.
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
            mBuilder.setContentIntent(pendingIntent);

            mostraBigTextStyle = true;
        } else if (notificaPush instanceof PushMessagesReceived) {
            PushMessagesReceived notificaMsg = (PushMessagesReceived) notificaPush;

            // Before Android N the thread is shown as inbox lines, and the reply button opens the
            // app rather than taking inline text.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                int messaggiMostrati = 0;
                final int MAX_NUM_MESSAGGI_MOSTRATI = 3;
                for (Notification lmMsgRicevuto : notificaMsg.getMessages()) {
                    if (lmMsgRicevuto.isNotification()) {
                        inboxStyle.addLine(lmMsgRicevuto.getContent());
                    } else {
                        inboxStyle.addLine(lmMsgRicevuto.getUsername() + ": " + lmMsgRicevuto.getContent());
                    }
                    // At most three messages become lines, in the order getMessages returns them;
                    // the rest are counted in the summary.
                    if (++messaggiMostrati >= MAX_NUM_MESSAGGI_MOSTRATI) {
                        break;
                    }
                }
                // Example: with 5 unread and 3 lines shown the difference is 2, so the summary
                // uses the piu_n_messaggi text with 2. A difference of 0 or less sets no summary.
                int differenzaNumMessaggi = notificaMsg.getUnreadCount() - messaggiMostrati;

                if (differenzaNumMessaggi == 1) {
                    inboxStyle.setSummaryText(getString(R.string.piu_1_messaggio));
                } else if (differenzaNumMessaggi > 1) {
                    inboxStyle.setSummaryText(getString(R.string.piu_n_messaggi, differenzaNumMessaggi));
                }
                mBuilder.setStyle(inboxStyle);

                notificationIntent = new Intent(this, MainActivity.class);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notificationIntent.setData(Uri.parse(notificaPush.getUrl()));
                pendingIntent = PendingIntent.getActivity(this, notificaPush.getId(), notificationIntent, intentFlags);
                mBuilder.addAction(R.drawable.ic_lm_invia_msg, getString(R.string.rispondi), pendingIntent);

            } else {
                Conversation mConversazione = notificaMsg.getConversation();
                // The input key must equal CHIAVE_RISPONDI_MSG_INPUT, because getReplyText reads
                // the typed text back under that key.
                RemoteInput.Builder ib = new RemoteInput.Builder(CHIAVE_RISPONDI_MSG_INPUT);
                ib.setLabel(getString(R.string.scrivi_un_messaggio));
                RemoteInput remoteInput = ib.build();

                // CANCEL_CURRENT replaces any earlier reply PendingIntent of this notification's
                // id, so the parcelled notification in its extras is this one.
                intentFlags = PendingIntent.FLAG_CANCEL_CURRENT;
                notificationIntent = new Intent(this, LmPushService.class);
                notificationIntent.setAction(AZIONE_PUSH_RISPONDI_MESSAGGIO);
                // The whole message notification is parcelled into the intent, so sendReply can
                // later read its conversation and reuse its id.
                notificationIntent.putExtra(CHIAVE_PUSH_NOTIFICA_PUSH, notificaMsg);
                pendingIntent = PendingIntent.getService(this, notificaPush.getId(), notificationIntent, intentFlags);
                NotificationCompat.Action.Builder rispondiAction = new NotificationCompat.Action.Builder(R.drawable.ic_lm_messaggi, getString(R.string.rispondi), pendingIntent);
                rispondiAction.addRemoteInput(remoteInput);
                mBuilder.addAction(rispondiAction.build());
                Map<Long, Person> mapMittenti = new HashMap<>();
                for (User utente : notificaMsg.getSenders()) {
                    Person.Builder messagePerson = new Person.Builder();
                    messagePerson.setName(utente.getUsername());
                    try {
                        // Each avatar is loaded by blocking on Ion's future. On failure the person
                        // simply has no icon.
                        messagePerson.setIcon(IconCompat.createWithBitmap(Ion.with(this).load(utente.getAvatar()).asBitmap().get()));
                    } catch (ExecutionException | InterruptedException ignored) {
                    }
                    // Keyed by user id so each message can look up its sender below. If two
                    // senders share an id, the later one wins.
                    mapMittenti.put(utente.getId(), messagePerson.build());
                }

                // The style's own user is the recipient's Person. requireNonNull throws if the
                // recipient id is not among the senders.
                NotificationCompat.MessagingStyle msgStyle = new NotificationCompat.MessagingStyle(Objects.requireNonNull(mapMittenti.get(notificaMsg.getRecipientId())));
                String titoloConversazione = mConversazione.getName();
                if (titoloConversazione != null) {
                    msgStyle.setConversationTitle(titoloConversazione);
                }
                if (mConversazione.getType() == ConversationType.GRUPPO) {
                    msgStyle.setGroupConversation(true);
                }
                for (Notification msg : notificaMsg.getMessages()) {
                    // A sender id missing from the map gives a null Person, which MessagingStyle
                    // shows as a message from the style's own user.
                    msgStyle.addMessage(msg.getContent(), msg.getTimestamp(), mapMittenti.get(msg.getSenderId()));
                }
                mBuilder.setStyle(msgStyle);
            }

            // Both branches share this body tap, which opens the conversation url.
            notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationIntent.setData(Uri.parse(notificaPush.getUrl()));
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
            mBuilder.setContentIntent(pendingIntent);

        } else {
            // Plain-text pushes, and any other type not matched above, only open their url on tap.
            notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationIntent.setData(Uri.parse(notificaPush.getUrl()));
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, intentFlags);
            mBuilder.setContentIntent(pendingIntent);
            mostraBigTextStyle = true;
        }
        if (mostraBigTextStyle) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(contenutoGrassetto);
            mBuilder.setStyle(bigTextStyle);
        }
        return mBuilder;
    }
}
