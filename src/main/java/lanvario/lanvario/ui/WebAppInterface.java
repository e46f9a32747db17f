/*
 * Bridge object that the page's JavaScript calls to drive the native activity: session, sharing,
 * counters, menu lists, dark mode, overlays and the update dialog. WebView calls methods annotated
 * with JavascriptInterface on a background thread, so most of them post their work with
 * runOnUiThread before touching the activity. Malformed JSON is caught and logged, and that call
 * is then dropped without reaching the activity. WebViewLm.setupWebView registers the instance
 * under the JavaScript name "AppInterface".
 */
package lanvario.lanvario.ui;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import app.club.JsonClub;
import app.user.JsonProfiledUser;
import app.user.JsonUser;
import app.util.AppUtils;
import app.util.UserSession;

import java.util.ArrayList;
import java.util.List;

import lanvario.lanvario.R;
import lanvario.lanvario.push.LmPushService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gestisce gli eventi che avvengono sul web (attraverso javascript) e che interessano l'applicazione
 */
class WebAppInterface {
    /**
     * Every callback targets this activity, which is the only state the bridge holds.
     */
    private MainActivity activity;

    WebAppInterface(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Aggiorna i dati dell'utente in sessione
     * @param jsonString i dati dell'utente in formato JSON
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void aggiornaUtente(String jsonString) {
        // Parsing happens inside the posted task, so a JSON error is logged on the UI thread and
        // updateSession is never reached.
        activity.runOnUiThread(() -> {
            try {
                JSONObject json = new JSONObject(jsonString);
                activity.updateSession(json);
            } catch (JSONException e) {
                AppUtils.logException("jsInterface/aggiornaUtente", e);
            }
        });

    }

    /**
     * Condivide un url.
     * @param url l'indirizzo da condividere
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void condividiUrl(String url) {
        activity.runOnUiThread(() -> activity.shareUrl(url));
    }

    /**
     * Chiede a {@link LmPushService} di eliminare una notifica push.
     * @param idNotificaPush l'id della notifica da eliminare
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void eliminaPushId(int idNotificaPush) {
        // Sends an explicit intent to LmPushService that carries the push id and the delete
        // action; the service does the actual removal.
        Intent deleteIntent = new Intent(activity, LmPushService.class);
        deleteIntent.putExtra(LmPushService.CHIAVE_PUSH_ID_NOTIFICA_PUSH, idNotificaPush);
        deleteIntent.setAction(LmPushService.AZIONE_PUSH_ELIMINA_NOTIFICA_PUSH);
        activity.startService(deleteIntent);
    }

    /**
     * Ritorna la versione dell'applicazione.
     * @return la versione dell'applicazione
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public int getVersioneApp() {
        // The same literal appears in the user-agent suffix built by WebViewLm.setupWebView, so
        // the two values change together.
        return 195;
    }

    /**
     * Controlla se il menu (drawer) e' aperto in app.
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public boolean isDrawerOpen() {
        // The value is returned synchronously to the page, so it is read on the calling bridge
        // thread rather than posted to the UI thread.
        return activity.isDrawerOpen();
    }

    /**
     * Evento generato dal cambio della modalita' notturna sul sito
     * @param darkMode true se la modalita' notturna è attiva, false altrimenti
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void onDarkModeToggle(boolean darkMode, String source) {
        // Makes the same activity call as setDarkMode, but passes along the page's source string
        // instead of null.
        activity.runOnUiThread(() -> activity.applyDarkMode(darkMode, source));
    }

    /**
     * Eseguito dopo il login dell'utente.
     * @see UserSession
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void onLoginEseguito() {
        // Runs on the calling bridge thread without posting to the UI thread.
        UserSession.updatePushToken(activity);
    }

    /**
     * Eseguito dopo il logout dell'utente.
     * @see UserSession
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void onLogoutEseguito() {
        // Clears the session directly on the calling thread. The UI-side counterpart is
        // setUtenteSloggato, which posts clearSession to the activity instead.
        UserSession.clearSession(activity);
    }

    /**
     * Evento generato quando la pagina è caricata.
     * @param jsonString i dati della pagina in formato json
     * @see PageData
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void onPageLoaded(String jsonString) {
        // A JSON error, including a missing required PageData field, is logged and page-loaded
        // handling is skipped.
        activity.runOnUiThread(() -> {
            try {
                activity.onPageLoaded(new PageData(jsonString));
            }
            catch (JSONException e) {
                AppUtils.logException("jsInterface/onPageLoaded", e);
            }
        });
    }

    /**
     * Evento generato quando una nuova sezione è caricata in modo asincrono.
     * @param jsonString i dati della pagina in formato json
     * @see #onPageLoaded(String)
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void onPaginaAsyncLoaded(String jsonString) {
        activity.runOnUiThread(() -> {
            try {
                // Calls onPageStarted with the section url before onPageLoaded. This mirrors the
                // order of a full load, where WebClient.onPageStarted fires first and the page
                // reports itself loaded afterwards.
                PageData page = new PageData(jsonString);
                activity.onPageStarted(page.url);
                activity.onPageLoaded(page);
            }
            catch (JSONException e) {
                // The log tag is the one onPageLoaded uses, so failures from the two methods look
                // alike in the log.
                AppUtils.logException("jsInterface/onPageLoaded", e);
            }
        });
    }

    /**
     * Imposta il contatore di una sezione: notifiche, messaggi o amici.
     * @param sezione la sezione a cui impostare il contatore (messaggi, amici, notifiche)
     * @param contatore il numero da visualizzare
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void setContatoreNotifiche(String sezione, int contatore) {
        activity.runOnUiThread(() -> {
            int sezioneId;
            // Only the three known names map to menu items. Any other string, such as "home",
            // returns from the task without touching any badge.
            switch (sezione) {
                case "amici":
                    sezioneId = R.id.nav_amici;
                    break;
                case "messaggi":
                    sezioneId = R.id.nav_messaggi;
                    break;
                case "notifiche":
                    sezioneId = R.id.nav_notifiche;
                    break;
                default:
                    return;
            }

            activity.setBadgeCount(sezioneId, contatore);
        });
    }

    /**
     * Imposta i contatori delle sezioni.
     * @param sezione la sezione a cui impostare il contatore (home, novita, mercatino, domande, streaming)
     * @param contatore il numero da visualizzare
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void setContatoreSezioni(String sezione, int contatore) {
        activity.runOnUiThread(() -> {
            int sezioneId;
            // Uses the same mapping scheme as setContatoreNotifiche, but feeds setSectionCounter
            // instead of setBadgeCount. An unknown name is ignored.
            switch (sezione) {
                case "home":
                    sezioneId = R.id.nav_home;
                    break;
                case "novita":
                    sezioneId = R.id.nav_novita;
                    break;
                case "mercatino":
                    sezioneId = R.id.nav_mercatino;
                    break;
                case "domande":
                    sezioneId = R.id.nav_domande;
                    break;
                case "streaming":
                    sezioneId = R.id.nav_streaming;
                    break;
                default:
                    return;
            }

            activity.setSectionCounter(sezioneId, contatore);
        });
    }

    /**
     * Imposta la modalita' notturna su app.
     * @param darkMode true per attivare la modalita' notturna, false per disattivarla
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void setDarkMode(boolean darkMode) {
        // Passes a null source, unlike onDarkModeToggle, which forwards the page's source.
        activity.runOnUiThread(() -> activity.applyDarkMode(darkMode, null));
    }

    /**
     * Modifica il link dello streaming nel menu.
     * <p>Se jsonString = null, il link viene resettato
     * @param jsonString i dati dello streaming in formato JSON, con i campi "id" e "titolo"
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void setLinkStreaming(String jsonString) {
        activity.runOnUiThread(() -> {
            // A null argument hides the streaming link. A string that fails to parse or lacks "id"
            // or "titolo" also hides it, so a bad update removes the old link instead of keeping
            // it.
            if (jsonString == null)
                activity.hideStreaming();
            else {
                try {
                    JSONObject json = new JSONObject(jsonString);
                    String id = json.getString("id");
                    String titolo = json.getString("titolo");
                    activity.setStreaming(id, titolo);
                }
                catch (JSONException e) {
                    activity.hideStreaming();
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Aggiorna l'elenco degli amici
     * @param jsonString la lista di amici in formato JSON, nel campo "lista"
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void setListaAmici(String jsonString) {
        // Parsing runs on the calling bridge thread, and only the finished list is posted to the
        // UI thread. Any JSON error aborts the whole update, so one bad entry means setFriends is
        // not called at all.
        List<JsonUser> friends = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(jsonString);
            JSONArray jsonFriends = json.getJSONArray("lista");
            for (int i = 0; i < jsonFriends.length(); ++i) {
                JSONObject friend = jsonFriends.getJSONObject(i);
                friends.add(new JsonUser(friend));
            }
        }
        catch (JSONException e) {
            AppUtils.logException("jsInterface/setListaAmici", e);
            return;
        }

        activity.runOnUiThread(() -> activity.setFriends(friends));
    }

    /**
     * Imposta l'elenco stanze nel menu.
     * @param jsonString la lista di stanze in formato json, nel campo "lista", e il flag "altre"
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void setListaStanze(String jsonString) {
        // Follows the same pattern as setListaAmici. showOthers is definitely assigned before the
        // lambda captures it only because the catch block returns, and an error in the list or the
        // flag skips setRooms entirely.
        List<JsonClub> rooms = new ArrayList<>();
        boolean showOthers;
        try {
            JSONObject json = new JSONObject(jsonString);
            JSONArray bookmarks = json.getJSONArray("lista");
            for (int i = 0; i < bookmarks.length(); i++) {
                JSONObject bookmark = bookmarks.getJSONObject(i);
                rooms.add(new JsonClub(bookmark));
            }
            showOthers = json.getBoolean("altre");
        }
        catch (JSONException e) {
            AppUtils.logException("jsInterface/setListaStanze", e);
            return;
        }

        activity.runOnUiThread(() -> activity.setRooms(rooms, showOthers));

    }

    /**
     * Imposta se l'utente puo' o meno refreshare la pagina web.
     * @param enabled true abilita lo swipe, false lo disabilita
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void setSwiperRefreshAbilitato(boolean enabled) {
        // Called directly on the bridge thread, without runOnUiThread.
        activity.setRefreshable(enabled);
    }

    /**
     * Imposta i nuovi dati dell'utente collegato.
     * @param jsonString i nuovi dati in formato json
     * @see JsonProfiledUser
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void setUtente(String jsonString) {
        // A JSON error is logged under its own tag and showSession is not called.
        activity.runOnUiThread(() -> {
            try {
                JSONObject json = new JSONObject(jsonString);
                JsonProfiledUser user = new JsonProfiledUser(json);
                activity.showSession(user);
            }
            catch (JSONException e) {
                AppUtils.logException("jsInterface/impostaUtente", e);
            }
        });
    }

    /**
     * Da chiamare quando l'utente non e' piu' collegato.
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void setUtenteSloggato() {
        // Clears the displayed session on the UI thread. onLogoutEseguito clears UserSession
        // instead.
        activity.runOnUiThread(() -> activity.clearSession());
    }

    /**
     * Apre il dialog per l'aggiornamento dell'app.
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void triggerAppDaAggiornare() {
        // Shows the update dialog on the UI thread.
        activity.runOnUiThread(() -> activity.showUpdateDialog());
    }

    /**
     * Chiude la finestra facebox in app.
     * @see #triggerFaceboxLoad(String)
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void triggerFaceboxClose() {
        activity.runOnUiThread(() -> activity.closeFacebox());
    }

    /**
     * Apre una facebox in app dato il suo titolo.
     * @param title il titolo della facebox
     * @see #triggerFaceboxClose()
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void triggerFaceboxLoad(String title) {
        // Forwards the title as given; triggerFaceboxClose undoes this.
        activity.runOnUiThread(() -> activity.openFacebox(title));
    }

    /**
     * Chiude un page-box nella webview.
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void triggerPageboxClose() {
        // Closing a page-box resets the black theme that triggerPageboxOpen may have set.
        activity.runOnUiThread(() -> activity.resetBlackTheme());
    }

    /**
     * Apre un page-box nella webview.
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void triggerPageboxOpen(boolean black) {
        // The flag decides whether the activity switches to the black theme while the page-box is
        // open.
        activity.runOnUiThread(() -> activity.setBlackTheme(black));
    }
}
