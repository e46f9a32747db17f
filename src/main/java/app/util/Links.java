/*
 * Builds the absolute site URLs and the JavaScript call strings the app sends to its WebView.
 * Route maps named pages to paths and turns them into full URLs through toAbsoluteUrl. JsCommand
 * holds fixed calls on the page's AppWebViewJs object, plus builders that quote their string
 * arguments through escapeJs. toAbsoluteUrl is the one place where the origin is chosen, so
 * ApiClient, AppUtils.getCookie and the routes all follow the same system property.
 */
package app.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class Links
{
    public enum Route
    {
        CENTRO_SUPPORTO("/supporto/"),
        IMPOSTAZIONI("/utente/impostazioni"),
        HOME("/"),
        NOVITA("/novita/"),
        MERCATINO("/mercatino/"),
        DOMANDE("/domande/1"),
        STANZE("/utente/stanze"),
        ISCRIVITI("/iscriviti"),
        PSW_DIMENTICATA("/ho-dimenticato-password"),
        ACCEDI("/accedi"),
        NOTIFICHE("/utente/notifiche"),
        MESSAGGI("/utente/messaggi"),
        AMICI("/utente/amici"),
        /**
         * Some paths already carry a query string, so helpers that add parameters must use "&" or
         * "?" to match.
         */
        AMICI_RICHIESTE_RICEVUTE("/utente/amici?v=2"),
        PUBBLICA_LINK("/utente/pubblica?tp=9");

        public final String path;

        Route(String urlPath) {
            path = urlPath;
        }

        /**
         * Ritorna l'URL corrispondente al percorso
         */
        public String toUrl() {
            return toAbsoluteUrl(path);
        }

        /**
         * Ritorna l'URL della pagina messaggi impostando come destinatario l'id utente fornito
         */
        public static String messagesForUser(long userId) {
            // Example: userId 42 gives a URL ending in "/utente/messaggi?u=42". MESSAGGI has no
            // query of its own, hence "?".
            return MESSAGGI.toUrl() + "?u=" + userId;
        }

        /**
         * Ritorna l'URL della pagina di pubblicazione link o testo
         */
        public static String publicLinkUrl(String urlOTesto) {
            String url;
            try {
                // PUBBLICA_LINK already ends with "?tp=9", so the text is joined with "&".
                // URLEncoder uses form encoding, so "a b&c" becomes "a+b%26c".
                url = PUBBLICA_LINK.toUrl() + "&url=" + URLEncoder.encode(urlOTesto, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                AppUtils.logException("utils/urlPubblicaLinkOTesto", e);
                // Falls back to the bare publish page, without the link or text.
                return PUBBLICA_LINK.toUrl();
            }
            return url;
        }
    }

    public enum JsCommand
    {
        APRI_HOME("AppWebViewJs.apriHome()"),
        HEART_BEAT_PAUSE("AppWebViewJs.heartBeat.pause()"),
        HEART_BEAT_RESUME("AppWebViewJs.heartBeat.resume()"),
        TRIGGER_DRAWER_APERTO("AppWebViewJs.triggerDrawerAperto()"),
        FACEBOX_CERCA_QUALCOSA("AppWebViewJs.apriFboxCercaQualcosa()"),
        FACEBOX_PIATTAFORME("AppWebViewJs.apriFboxPiattaforme()"),
        GESTISCI_STANZE("AppWebViewJs.apriPageboxGestisciStanze()"),
        NUOVI_ARRIVATI("AppWebViewJs.apriPageboxPresentazioni()"),
        COMPLEANNI("AppWebViewJs.apriPageboxCompleanni()"),
        LOGOUT("AppWebViewJs.eseguiLogout()"),
        REFRESH("AppWebViewJs.refresh()");

        public final String script;

        JsCommand(String jsScript) {
            script = jsScript;
        }

        public static String setUserStatus(long statusId) {
            return "AppWebViewJs.impostaStatoUtente(" + statusId + ")";
        }

        public static String openStreamingBox(String channel) {
            // The channel goes inside single quotes, so it passes through escapeJs to keep a quote
            // in the name from closing the string: "it's" becomes 'it\'s'.
            return "AppWebViewJs.apriFboxStreaming('" + escapeJs(channel) + "')";
        }

        public static String openUrl(String url, boolean inHistory) {
            // inHistory is written as the bare literal true or false, not as a quoted string.
            return "AppWebViewJs.apriUrl('" + escapeJs(url) + "', " + (inHistory ? "true" : "false") + ")";
        }

        public static String toggleDarkMode(String source) {
            return "AppWebViewJs.toggleDarkMode('" + escapeJs(source) + "')";
        }

        // Rende sicura una stringa da inserire tra apici in uno script JS
        private static String escapeJs(String value) {
            if (value == null) {
                return null;
            }
            // Backslashes are doubled first. Doing that after the other replacements would double
            // the backslashes they add, turning \' into \\' and ending the string early.
            return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
        }
    }

    /**
     * Mixes directory prefixes that end in "/" with single script names; the extensions below are
     * lower case and have no dot.
     */
    public static final String[] skippedPaths = { "/adm/", "/ajax/", "/static/", "/widget/", "/feed-rss", "/api.php", "/proxy.php", "/ad.php", "/roggan.php", "/img.php" };
    public static final String[] fileExtensions = { "xml", "txt", "jpg", "jpeg", "png", "gif", "mp4", "avi", "mp3" };

    /**
     * path must start with "/", since it is joined straight onto the site's origin. The origin
     * is the system property lanvario.origin, https://www.lanvario.it when it is not set.
     */
    public static String toAbsoluteUrl(String path) {
        return System.getProperty("lanvario.origin", "https://www.lanvario.it") + path;
    }
}
