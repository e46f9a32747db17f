/*
 * Carries one notification or message entry parsed from the server's JSON and made Parcelable so
 * it can travel in Intents or Bundles. writeToParcel writes username, timestamp, content, the flag
 * and the sender id in that order, and the private Parcel constructor reads them back in the same
 * order. Changing the order on one side alone would shift every later field.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification implements Parcelable
{
    public static final Creator<Notification> CREATOR = new Creator<Notification>() {
        @Override
        public Notification createFromParcel(Parcel in) {
            return new Notification(in);
        }

        @Override
        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };

    private long senderId;
    private String username;
    private long timestamp;
    private String content;
    private boolean notification;

    public Notification(JSONObject input) throws JSONException {
        this.username = input.getString("username");
        this.timestamp = input.getLong("timestamp");
        this.content = input.getString("contenuto");
        // Like each lookup here, this throws JSONException when its key is missing, so no partly
        // filled Notification is built.
        this.notification = input.getBoolean("notifica");
        this.senderId = input.getLong("idMittente");
    }

    private Notification(Parcel in) {
        username = in.readString();
        timestamp = in.readLong();
        content = in.readString();
        // The flag travels as a byte: writeToParcel stores 1 for true and 0 for false, and any
        // nonzero byte reads back as true.
        notification = in.readByte() != 0;
        senderId = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeString(username);
        out.writeLong(timestamp);
        out.writeString(content);
        out.writeByte((byte) (notification ? 1 : 0));
        out.writeLong(senderId);
    }

       
    //////// Getters ////////
    
    public String getContent() { return content; }
    public long getSenderId() { return senderId; }
    public long getTimestamp() { return timestamp; }
    public String getUsername() { return username; }
    public boolean isNotification() { return notification; }
}
