/*
 * Reads a user plus the profile keys livello, titolo, sfondo and attivato from JSON. The
 * constructor builds an unchanging ProfileData and reuses JsonUser for the base fields. populate
 * instead writes into an existing ProfiledUser and applies only the keys that are present, so a
 * partial payload updates just what it carries. Each value that differs fires the matching
 * listener callback.
 */
package app.user;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonProfiledUser extends JsonUser implements ProfileData {

    private int level;
    private String title;
    private String background;
    private boolean activated;

    public JsonProfiledUser(final JSONObject user) throws JSONException {
        super(user);
        this.level = parseLevel(user);
        this.title = parseTitle(user);
        this.background = parseBackground(user);
        // attivato must be present and readable as a boolean by getBoolean, otherwise
        // JSONException is thrown.
        this.activated = JsonUser.readBoolean(user, "attivato");
    }

    private static int parseLevel(final JSONObject obj) throws JSONException {
        return obj.getInt("livello");
    }

    /**
     * Base fields go first through JsonUser.populate; any profile key missing from obj leaves the
     * user's current value unchanged.
     */
    public static void populate(final ProfiledUser user, final JSONObject obj) throws JSONException {
        JsonUser.populate(user, obj);
        if (obj.has("sfondo")) {
            user.setBackground(parseBackground(obj));
        }
        if (obj.has("titolo")) {
            user.setTitle(parseTitle(obj));
        }
        if (obj.has("livello")) {
            user.setLevel(parseLevel(obj));
        }
        if (obj.has("attivato")) {
            user.setActivated(JsonUser.readBoolean(obj, "attivato"));
        }
    }

    private static String parseBackground(final JSONObject obj) throws JSONException {
        // isNull is true both for a missing key and for an explicit JSON null, so the constructor
        // stores null for an absent background instead of failing.
        if (obj.isNull("sfondo")) {
            return null;
        }
        return obj.getString("sfondo");
    }

    private static String parseTitle(final JSONObject obj) throws JSONException {
        // Same rule as the background: a missing or null titolo yields a null title.
        if (obj.isNull("titolo")) {
            return null;
        }
        return obj.getString("titolo");
    }

    @Override
    public boolean isActivated() {
        return activated;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public String getBackground() {
        return background;
    }
}
