/*
 * Holds one chat conversation parsed from a server JSON object and lets Android components pass it
 * around as a Parcelable. The JSON constructor and the Parcel constructor fill the same four
 * fields. writeToParcel and the Parcel constructor must keep the same field order, because a
 * Parcel is read back by position.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Conversation implements Parcelable
{
    public enum ConversationType
    {
        DUE("due"),
        GRUPPO("gruppo");

        private final String value;

        ConversationType(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public static final Creator<Conversation> CREATOR = new Creator<Conversation>() {
        @Override
        public Conversation createFromParcel(Parcel in) {
            return new Conversation(in);
        }

        @Override
        public Conversation[] newArray(int size) {
            return new Conversation[size];
        }
    };

    private long id;
    private ConversationType type;
    private String name;
    private long sendId;

    public Conversation(JSONObject input) throws JSONException
    {
        id = input.getLong("id");
        // Only the exact string "due" gives DUE; any other value of "tipo", including "gruppo" or
        // a misspelling, becomes GRUPPO.
        type = input.getString("tipo").equals("due") ? ConversationType.DUE : ConversationType.GRUPPO;
        // A JSON null under "nome" becomes a Java null name; a missing key still throws
        // JSONException.
        name = input.isNull("nome") ? null : input.getString("nome");
        sendId = input.getLong("idInvio");
    }

    protected Conversation(Parcel in) {
        id = in.readLong();
        // Reads back the constant name that writeToParcel wrote, e.g. "DUE", not the lower-case
        // value from toString, which valueOf would reject.
        type = ConversationType.valueOf(in.readString());
        name = in.readString();
        sendId = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeString(type.name());
        parcel.writeString(name);
        parcel.writeLong(sendId);
    }


    public static class ConversationException extends Exception {}


    //////// Getters ////////

    public long getSendId() { return sendId; }
    public String getName() { return name; }
    public ConversationType getType() { return type; }
}
