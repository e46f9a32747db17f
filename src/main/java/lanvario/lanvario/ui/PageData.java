/*
 * Parses the JSON string handed over by the page script into read-only fields. Title and back
 * target may be null, while url, mobile support and theme code are required.
 */
package lanvario.lanvario.ui;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dati della pagina caricata nella webview.
 * @see WebAppInterface#onPageLoaded(String)
 */
public class PageData {
    public final String title;
    public final String url;
    public final String backTarget;
    public final boolean mobileSupport;
    public final BackgroundTheme theme;

    PageData(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        // isNull is true both for a missing key and for an explicit JSON null, and either case
        // gives a null field. The url, "supportoMobile" and "temaBackground" getters throw
        // JSONException when their key is absent.
        title = json.isNull("titolo") ? null : json.getString("titolo");
        url = json.getString("url");
        backTarget = json.isNull("vaiIndietro") ? null : json.getString("vaiIndietro");
        mobileSupport = json.getBoolean("supportoMobile");
        // An unknown theme code does not fail parsing, because fromCode maps it to LANVARIO.
        theme = BackgroundTheme.fromCode(json.getInt("temaBackground"));
    }
}
