package app.api;

import app.util.AppUtils;
import app.util.Links;
import app.util.UserSession;

import b.c.a.a.a_2;
import b.c.a.a.k;
import b.c.a.a.t;
import b.c.a.a.x;

import c.a.a.a.e_2;

import org.json.JSONObject;

/**
 * Base class for the request helpers; each call numbers its request so its log lines can be
 * matched with the handler's later success or failure lines.
 */
public abstract class ApiClient
{
    private static int idRichieste = 0;

    /**
     * The handler gets the request number before the call is sent, so its log lines carry the same
     * number as the "asyncPost" line.
     */
    public static void post(String endpoint, t parametri, final ResponseHandler responseHandler) {
        idRichieste += 1;
        String url = Links.toAbsoluteUrl("/api/1.0/" + endpoint);
        responseHandler.setRequestId(idRichieste);

        AppUtils.logDebug(
            "apiRequest/asyncPost/" + idRichieste,
            url + (parametri == null ? "" : " " + parametri.toString())
        );

        new a_2().a(url, parametri, responseHandler);
    }

    /**
     * Same numbering and logging as post, under the "eseguiPostSync" tag.
     */
    public static void postSync(String endpoint, t parametri, final ResponseHandler responseHandler) {
        idRichieste += 1;
        String url = Links.toAbsoluteUrl("/api/1.0/" + endpoint);
        responseHandler.setRequestId(idRichieste);

        AppUtils.logDebug(
            "apiRequest/eseguiPostSync/" + idRichieste,
            url + (parametri == null ? "" : " " + parametri.toString())
        );

        new x().a(url, parametri, responseHandler);
    }

    /**
     * sessione must not be null; its access token authenticates the call.
     */
    public static void markNotificationRead(UserSession sessione, int idNotifica) {
        t parametri = new t();
        parametri.a("token_accesso_utente", sessione.getAccessToken());
        parametri.a("id_notifica", idNotifica);

        post("notifiche/segna_come_letta", parametri, new ResponseHandler());
    }

    public static class ResponseHandler extends k
    {
        /**
         * Stays 0 until setRequestId is called, so handlers used outside post or postSync log
         * under id 0.
         */
        private int idRichiesta = 0;

        @Override
        public void a(int statusCode, e_2[] headers, JSONObject response) {
            if (response != null) {
                AppUtils.logDebug("apiRequest/success/" + idRichiesta, response.toString());
            }
        }

        @Override
        public void a(int statusCode, e_2[] headers, String responseBody, Throwable error) {
            if (responseBody != null) {
                AppUtils.logDebug("apiRequest/failure/" + idRichiesta, responseBody);
            }
        }

        @Override
        public void a(int statusCode, e_2[] headers, Throwable e, JSONObject errorResponse) {
            if (errorResponse != null) {
                AppUtils.logDebug("apiRequest/failure/" + idRichiesta, errorResponse.toString());
            }
        }

        void setRequestId(int id) {
            idRichiesta = id;
        }
    }
}
