/*
 * Sends form-encoded POST requests to the site's versioned API and logs each outcome under a
 * request number. Both post and postSync take the next value of a shared counter, build the URL
 * from the endpoint under "/api/1.0/", stamp the number onto the handler and log the call. post
 * returns at once, while postSync uses the synchronous client, so its handler has run before it
 * returns. ResponseHandler is the default callback; subclasses that call super keep its logging.
 */
package app.api;

import app.util.AppUtils;
import app.util.Links;
import app.util.UserSession;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public abstract class ApiClient
{
    /**
     * Shared by both send methods and only ever incremented, so the first request gets 1, the next
     * 2, and so on. Each handler keeps its own copy for its log tags.
     */
    private static int idRichieste = 0;

    public static void post(String endpoint, RequestParams parametri, final ResponseHandler responseHandler) {
        idRichieste += 1;
        String url = Links.toAbsoluteUrl("/api/1.0/" + endpoint);
        // Set before sending so the callbacks log under the same number as the request line, e.g.
        // "apiRequest/success/3" for the third request.
        responseHandler.setRequestId(idRichieste);

        AppUtils.logDebug(
            "apiRequest/asyncPost/" + idRichieste,
            url + (parametri == null ? "" : " " + parametri.toString())
        );

        new AsyncHttpClient().post(url, parametri, responseHandler);
    }

    public static void postSync(String endpoint, RequestParams parametri, final ResponseHandler responseHandler) {
        idRichieste += 1;
        String url = Links.toAbsoluteUrl("/api/1.0/" + endpoint);
        responseHandler.setRequestId(idRichieste);

        AppUtils.logDebug(
            "apiRequest/eseguiPostSync/" + idRichieste,
            url + (parametri == null ? "" : " " + parametri.toString())
        );

        new SyncHttpClient().post(url, parametri, responseHandler);
    }

    public static void markNotificationRead(UserSession sessione, int idNotifica) {
        RequestParams parametri = new RequestParams();
        parametri.put("token_accesso_utente", sessione.getAccessToken());
        parametri.put("id_notifica", idNotifica);

        // The plain handler only logs, so the caller gets no signal whether the server marked the
        // notification.
        post("notifiche/segna_come_letta", parametri, new ResponseHandler());
    }

    public static class ResponseHandler extends JsonHttpResponseHandler
    {
        /**
         * Stays 0 when a handler is used without going through post or postSync.
         */
        private int idRichiesta = 0;

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            if (response != null) {
                AppUtils.logDebug("apiRequest/success/" + idRichiesta, response.toString());
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
            if (responseBody != null) {
                AppUtils.logDebug("apiRequest/failure/" + idRichiesta, responseBody);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
            if (errorResponse != null) {
                AppUtils.logDebug("apiRequest/failure/" + idRichiesta, errorResponse.toString());
            }
        }

        void setRequestId(int id) {
            idRichiesta = id;
        }
    }
}
