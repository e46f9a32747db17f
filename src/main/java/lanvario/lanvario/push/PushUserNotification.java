/*
 * Push notification that refers to a single user and adds only that user's id to the parent's
 * common data. It is built either from the JSON payload, where the id sits inside "dettagliTipo",
 * or from a Parcel. writeToParcel appends the id after the parent's data, and the Parcel
 * constructor reads it back from that same position.
 */
package lanvario.lanvario.push;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PushUserNotification extends PushNotification implements Parcelable {
    public static final Creator<PushUserNotification> CREATOR = new Creator<PushUserNotification>() {
        @Override
        public PushUserNotification createFromParcel(Parcel source) {
            return new PushUserNotification(source);
        }

        @Override
        public PushUserNotification[] newArray(int size) {
            return new PushUserNotification[size];
        }
    };

    private int userId;

    /**
     * super(in) must consume the parent's fields first, so that the int read next is the one
     * writeToParcel appended last.
     */
    protected PushUserNotification(Parcel in) {
        super(in);
        userId = in.readInt();
    }

    /**
     * Crea un oggetto {@link PushUserNotification} dal messaggio JSON di una notifica
     * @param json i dati della notifica in formato JSON
     * @throws JSONException in caso di errore di lettura o conversione del messaggio
     */
    protected PushUserNotification(JSONObject json) throws JSONException {
        super(json);

        JSONObject dettagli = json.getJSONObject("dettagliTipo");
        // getInt throws JSONException when the field is missing or cannot be converted to an int,
        // so construction fails instead of leaving a default id.
        userId = dettagli.getInt("idUtente");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Ottiene l'id dell'utente a cui si riferisce la notifica
     */
    public int getUserId() {
        return userId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(userId);
    }
}
