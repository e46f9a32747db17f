/*
 * Keeps the signed-in user's id and access token in private SharedPreferences and exposes them
 * through a lazily built singleton. A session counts as current only when the stored token equals
 * the token cookie the WebView holds and the stored data version is at least 101. Otherwise
 * getInstance starts updatePushToken, which drops the singleton and sends the cookie token and the
 * Firebase push token to the server. On a reply with "errore" false it writes fresh values and
 * rebuilds the instance, so callers must handle a null return and ask again after the asynchronous
 * update completes.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import app.api.ApiClient;

import com.google.android.gms.tasks.OnSuccessListener;
import com.loopj.android.http.RequestParams;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSession
{
    /**
     * Null until valid preferences have loaded, after clearSession, and whenever updatePushToken
     * starts.
     */
    private static UserSession instance = null;

    private long userId;
    private String accessToken;
    /**
     * 101 marks data written by updatePushToken. Lower values, including 0 when the key is absent,
     * force a refresh.
     */
    private int dataVersion;

    private static class SessionException extends Exception {}

    private UserSession(SharedPreferences preferences) throws SessionException
    {
        userId = preferences.getLong("idUtente", 0);
        accessToken = preferences.getString("tokenAccesso", "");
        dataVersion = preferences.getInt("versioneDati", 0);

        // Verifica dei dati
        if (userId == 0 || accessToken.equals("")) {
            throw new SessionException();
        }
    }

    public static UserSession getInstance(Context context)
    {
        if (instance == null) {
            try {
                instance = new UserSession(getPreferences(context));
            } catch (SessionException e) {
                instance = null;
            }
        }

        // Aggiorna il push token se si cambia versione dati
        if (instance == null || !instance.isTokenCurrent() || instance.dataVersion < 101) {
            updatePushToken(context);
        }

        return instance;
    }

    private static SharedPreferences getPreferences(Context context)
    {
        return context.getSharedPreferences("lm_utente_sessione", Context.MODE_PRIVATE);
    }

    public static void clearSession(Context context)
    {
        SharedPreferences.Editor editor = getPreferences(context).edit();

        editor.putLong("idUtente", 0);
        editor.putString("tokenAccesso", "");
        editor.putInt("versioneDati", 0);

        // apply commits in memory at once and writes to disk in the background, so the next
        // getInstance already sees the cleared values and fails to build a session.
        editor.apply();
        instance = null;

        AppUtils.logDebug("sessioneUtente", "Reset eseguito");
    }

    public static void updatePushToken(final Context context)
    {
        instance = null;

        final String token = getCookieToken();
        // Without a token cookie there is nothing to register, so the method leaves instance null
        // and sends no request.
        if (token == null) {
            return;
        }

        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(
            new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                final String pushToken = instanceIdResult.getToken();

                AppUtils.logDebug("sessioneUtente", "Richiesta update avviata");

                // Richiesta update al server
                RequestParams params = new RequestParams();
                params.put("token_accesso_utente", token);
                params.put("push_token", pushToken);
                params.put("tipo_dispositivo", "android");

                ApiClient.post("push/aggiorna_token", params, new ApiClient.ResponseHandler()
                {
                    @Override
                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        try {
                            // get throws JSONException when "errore" is absent, and that is caught
                            // below. A non-Boolean value or true skips the update without logging.
                            Object errore = response.get("errore");
                            if (errore instanceof Boolean && !(boolean) errore) {
                                // Aggiorna i dati di sessione
                                JSONObject datiUtente = response.getJSONObject("utente");
                                SharedPreferences.Editor editor = getPreferences(context).edit();

                                editor.putLong("idUtente", datiUtente.getLong("id"));
                                // Stores the cookie token captured before the asynchronous calls,
                                // so isTokenCurrent matches as long as the cookie has not changed
                                // since then.
                                editor.putString("tokenAccesso", token);
                                editor.putInt("versioneDati", 101);
                                editor.apply();

                                // Reads back the values just applied, which SharedPreferences
                                // serves from memory. A zero "id" from the server makes the
                                // constructor throw, which is caught below, and no new instance is
                                // assigned.
                                instance = new UserSession(getPreferences(context));

                                AppUtils.logDebug("sessioneUtente", "Update eseguito, utente id: " + instance.getUserId());
                            }
                        } catch (JSONException | SessionException e) {
                            AppUtils.logException("sessione/aggiornaToken", e);
                        }
                    }
                });
                }
            }
        );
    }

    private static String getCookieToken() {
        return AppUtils.getCookie("ld_uslg");
    }

    //////// Getters ////////

    public long getUserId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean isTokenCurrent()
    {
        String cookieToken = getCookieToken();

        // A missing cookie gives null, which equals no string, so in that case the token is never
        // current.
        return accessToken.equals(cookieToken);
    }
}
