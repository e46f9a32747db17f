/*
 * Represents the internal kind of push notification. It parses every base field plus a group id
 * from the nested "dettagliTipo" object, and keeps that id through parcelling so a tap can hand it
 * to the main activity.
 */
package lanvario.lanvario.push;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class InternalNotification extends PushNotification implements Parcelable {

    private int groupId;

    protected InternalNotification(JSONObject notificaObj) throws JSONException {
        super(notificaObj);
        // If the "dettagliTipo" object or its "idGruppoNotifiche" key is missing, a JSONException
        // is thrown, and the factory reports it as an invalid notification.
        groupId = notificaObj.getJSONObject("dettagliTipo").getInt("idGruppoNotifiche");
    }

    protected InternalNotification(Parcel in) {
        super(in);
        groupId = in.readInt();
    }

    public static final Creator<InternalNotification> CREATOR = new Creator<InternalNotification>() {
        @Override
        public InternalNotification createFromParcel(Parcel in) {
            return new InternalNotification(in);
        }

        @Override
        public InternalNotification[] newArray(int size) {
            return new InternalNotification[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the base fields, in the same order the parcel constructor reads them back.
        dest.writeInt(groupId);
    }

    public int getGroupId() {
        return groupId;
    }
}
