/*
 * Holds one notification parsed from the server payload and lets it travel through Android
 * parcels. fromJson reads the "tipo" code and picks the matching subclass; the base constructor
 * reads the fields shared by every kind. Subclasses extend both the JSON and the parcel
 * constructors and append their own fields after the base ones. The vibration level can be cleared
 * after parsing to silence an alert.
 */
package lanvario.lanvario.push;

import android.os.Parcel;
import android.os.Parcelable;

import app.model.Conversation;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotification implements Parcelable {

    private int id;
    private String url;
    private String content;
    private String title;
    private String imageUrl;
    private int vibration;
    private int priority;
    private long timestamp;

    /**
     * Server "tipo" codes. fromValue returns null for any code not listed, and fromJson reports
     * that as an unset type.
     */
    public enum NotificationType {
        TESTO_SEMPLICE(0),
        NOTIFICA_INTERNA(1),
        RICHIESTA_AMICIZIA(2),
        MESSAGGI_RICEVUTI(3);

        public final int value;

        NotificationType(int value) {
            this.value = value;
        }

        public static NotificationType fromValue(int value) {
            for (NotificationType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Every parse failure, including conversation errors from the message subclass, comes out as
     * InvalidNotificationException carrying the original message, so callers catch a single type.
     */
    public static PushNotification fromJson(JSONObject notificaObj) throws InvalidNotificationException {
        try {
            NotificationType tipo = NotificationType.fromValue(notificaObj.getInt("tipo"));
            if (tipo == null) {
                throw new InvalidNotificationException("Tipo non impostato");
            }
            switch (tipo) {
                case TESTO_SEMPLICE:
                    return new PushNotification(notificaObj);
                case MESSAGGI_RICEVUTI:
                    return new PushMessagesReceived(notificaObj);
                case RICHIESTA_AMICIZIA:
                    return new PushUserNotification(notificaObj);
                case NOTIFICA_INTERNA:
                    return new InternalNotification(notificaObj);
                default:
                    throw new InvalidNotificationException("Tipo non valido");
            }
        } catch (Conversation.ConversationException | JSONException err) {
            throw new InvalidNotificationException(err.getMessage());
        }
    }

    protected PushNotification(JSONObject notificaObj) throws JSONException {
        id = notificaObj.getInt("id");
        NotificationType.fromValue(notificaObj.getInt("tipo"));
        url = notificaObj.getString("url");
        content = notificaObj.getString("contenuto");
        title = notificaObj.getString("titolo");
        // org.json isNull is true both for a JSON null and for a missing key, so either case
        // leaves hasImage false.
        imageUrl = notificaObj.isNull("immagine") ? null : notificaObj.getString("immagine");
        vibration = notificaObj.getInt("vibrazione");
        priority = notificaObj.getInt("priorita");
        // The timestamp is the local receipt time in seconds, not a value from the payload.
        timestamp = System.currentTimeMillis() / 1000L;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them. A subclass reads its own
     * fields after calling this constructor.
     */
    protected PushNotification(Parcel in) {
        id = in.readInt();
        url = in.readString();
        content = in.readString();
        title = in.readString();
        imageUrl = in.readString();
        vibration = in.readInt();
        priority = in.readInt();
        timestamp = in.readLong();
    }

    /**
     * Rebuilds only the base type. Each subclass needs its own CREATOR, as InternalNotification
     * has, so its extra fields are read too.
     */
    public static final Creator<PushNotification> CREATOR = new Creator<PushNotification>() {
        @Override
        public PushNotification createFromParcel(Parcel in) {
            return new PushNotification(in);
        }

        @Override
        public PushNotification[] newArray(int size) {
            return new PushNotification[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getContent() {
        return content;
    }

    public int getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public int getVibration() {
        return vibration;
    }

    public boolean hasImage() {
        return imageUrl != null;
    }

    /**
     * Zero means silent. buildNotification turns levels 1 to 3 into vibration patterns, and any
     * positive level also adds sound.
     */
    public boolean hasVibration() {
        return vibration > 0;
    }

    /**
     * The service calls this when a notification arrives too soon after the last audible alert.
     */
    public void disableVibration() {
        vibration = 0;
    }

    public int getPriority() {
        return priority;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Includes only content and title, which is what the debug logs print.
     */
    @Override
    public String toString() {
        return "NotificaPush{" +
            "contenuto='" + content + '\'' +
            ", titolo='" + title + '\'' +
            '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(url);
        dest.writeString(content);
        dest.writeString(title);
        dest.writeString(imageUrl);
        dest.writeInt(vibration);
        dest.writeInt(priority);
        dest.writeLong(timestamp);
    }

    /**
     * The one checked error for a payload entry that cannot become a notification. Its constructor
     * is package-private, so only this package can throw it.
     */
    public static class InvalidNotificationException extends Exception {
        InvalidNotificationException(String message) {
            super(message);
        }
    }
}
