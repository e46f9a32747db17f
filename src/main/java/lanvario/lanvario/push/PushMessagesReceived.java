/*
 * Represents a push notification about received conversation messages, built either from the JSON
 * push payload or from a Parcel. After the parent has parsed the common fields, the JSON
 * constructor reads everything else from the "dettagliTipo" object and rejects a payload with no
 * messages. writeToParcel and the Parcel constructor must keep the same field order after the
 * parent's data: conversation, messages, unread count, senders, recipient id. The getters expose
 * the two lists only as read-only views.
 */
package lanvario.lanvario.push;

import android.os.Parcel;
import android.os.Parcelable;

import app.model.Conversation;
import app.model.Notification;
import app.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushMessagesReceived extends PushNotification implements Parcelable {
    /**
     * Lets Android rebuild instances from a Parcel by delegating to the Parcel constructor.
     */
    public static final Creator<PushMessagesReceived> CREATOR = new Creator<PushMessagesReceived>() {
        @Override
        public PushMessagesReceived createFromParcel(Parcel source) {
            return new PushMessagesReceived(source);
        }

        @Override
        public PushMessagesReceived[] newArray(int size) {
            return new PushMessagesReceived[size];
        }
    };

    private Conversation conversation;
    private List<Notification> messages;
    private int unreadCount;
    private List<User> senders;
    private long recipientId;

    /**
     * Reads the fields in exactly the order writeToParcel writes them. super(in) must come first
     * because the parent's data sits at the front of the parcel.
     */
    protected PushMessagesReceived(Parcel in) {
        super(in);
        conversation = in.readParcelable(Conversation.class.getClassLoader());
        messages = in.createTypedArrayList(Notification.CREATOR);
        unreadCount = in.readInt();
        senders = in.createTypedArrayList(User.CREATOR);
        recipientId = in.readLong();
    }

    protected PushMessagesReceived(JSONObject json) throws Conversation.ConversationException, JSONException {
        super(json);

        JSONObject jsonType = json.getJSONObject("dettagliTipo");

        unreadCount = jsonType.getInt("numDaLeggere");
        conversation = new Conversation(jsonType.getJSONObject("conversazione"));
        recipientId = jsonType.getLong("idDestinatario");

        // Senders arrive as a JSON object whose keys are ignored. Only values that are JSON
        // objects become User entries, and any other value is skipped silently; the list order
        // follows the key iteration of the JSONObject.
        senders = new ArrayList<>();
        JSONObject jsonSenders = jsonType.getJSONObject("mittenti");
        Iterator<String> keys = jsonSenders.keys();
        while (keys.hasNext()) {
            Object obj = jsonSenders.get(keys.next());
            if (obj instanceof JSONObject)
                senders.add(new User((JSONObject) obj));
        }

        // The array is walked from the last index down to zero, so the list is reversed. For a
        // payload array [a, b, c] the list becomes [c, b, a], which makes the payload's first
        // entry the last element here.
        messages = new ArrayList<>();
        JSONArray jsonMessages = jsonType.getJSONArray("messaggi");
        for (int i = jsonMessages.length() - 1; i >= 0; i--)
            messages.add(new Notification(jsonMessages.getJSONObject(i)));

        // An empty "messaggi" array makes construction fail with ConversationException, so a
        // JSON-built instance always holds at least one message.
        if (messages.size() < 1)
            throw new Conversation.ConversationException();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public long getRecipientId() {
        return recipientId;
    }

    /**
     * The returned view is read-only for callers, but later changes to the internal list still
     * show through it.
     */
    public List<Notification> getMessages() {
        return Collections.unmodifiableList(messages);
    }

    public List<User> getSenders() {
        return Collections.unmodifiableList(senders);
    }

    @Override
    public String toString() {
        // Reads the last list element, which is the first entry of the original JSON array, and
        // relies on the list not being empty.
        return "NotificaPushMessaggiRicevuti{" +
                "ultimoMessaggio=" + messages.get(messages.size() - 1).getContent() +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(conversation, flags);
        dest.writeTypedList(messages);
        dest.writeInt(unreadCount);
        dest.writeTypedList(senders);
        dest.writeLong(recipientId);
    }
}
