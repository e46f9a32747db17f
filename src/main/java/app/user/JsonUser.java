/*
 * Reads a user's id, username, avatar, URL and numeric online status from JSON into an unchanging
 * User. It also offers populate, which applies a partial JSON payload to an existing
 * ObservableUser. The constructor needs every key. populate handles only username, avatar and
 * statoOnline, so it never changes id or URL. JsonProfiledUser extends this class and reuses
 * populate and readBoolean.
 */
package app.user;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUser implements User {

    private long id;
    private String name;

    private Avatar avatar;
    private String url;

    private UserStatus status;


    public JsonUser(final JSONObject user) throws JSONException {
        this.id = user.getLong("id");
        this.name = parseName(user);
        this.avatar = parseAvatar(user);
        this.url = user.getString("url");
        this.status = parseStatus(user);
    }

    private static Avatar parseAvatar(final JSONObject obj) throws JSONException {
        // avatar must be a nested object holding string keys thumb and full; otherwise
        // JSONException is thrown.
        final JSONObject avatar = obj.getJSONObject("avatar");
        return new Avatar(avatar.getString("thumb"), avatar.getString("full"));
    }

    /**
     * Each key that is present goes through the matching setter on user, and that setter fires a
     * listener only when the new value differs.
     */
    public static void populate(final ObservableUser user, final JSONObject obj) throws JSONException {
        if (obj.has("username")) {
            user.setName(parseName(obj));
        }
        if (obj.has("avatar")) {
            user.setAvatar(parseAvatar(obj));
        }
        if (obj.has("statoOnline")) {
            user.setStatus(parseStatus(obj));
        }
    }

    protected static boolean readBoolean(final JSONObject obj, final String key) throws JSONException {
        return obj.getBoolean(key);
    }

    private static UserStatus parseStatus(final JSONObject obj) throws JSONException {
        // Codes with no matching constant map to OFFLINE through UserStatus.fromCode rather than
        // raising an error.
        return UserStatus.fromCode(obj.getInt("statoOnline"));
    }

    private static String parseName(final JSONObject obj) throws JSONException {
        return obj.getString("username");
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUrl() {
        return this.url;
    }


    @Override
    public UserStatus getStatus() {
        return status;
    }

    @Override
    public Avatar getAvatar() {
        return avatar;
    }
}
