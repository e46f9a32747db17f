/*
 * Holds a user's id, username and avatar string parsed from server JSON and makes them Parcelable.
 * The Parcel constructor reads the fields in the order writeToParcel writes them: id, username,
 * avatar.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable
{
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    private long id;
    private String username;
    private String avatar;

    /**
     * Every key is required: a missing "id", "username" or "avatar" throws JSONException and no
     * User is built.
     */
    public User(JSONObject input) throws JSONException {
        id = input.getLong("id");
        username = input.getString("username");
        avatar = input.getString("avatar");
    }

    private User(Parcel in) {
        id = in.readLong();
        username = in.readString();
        avatar = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeLong(id);
        out.writeString(username);
        out.writeString(avatar);
    }

    //////// Getters ////////
       
    public String getAvatar() { return avatar; }
    public long getId() { return id; }
    public String getUsername() { return username; }
}
