/*
 * Builds an unchanging Club from one JSON object, reading the keys id, nome, url and logo once in
 * the constructor.
 */
package app.club;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonClub implements Club {
    private long id;
    private String name;
    private String logo;
    private String url;

    /**
     * All four keys are required; a missing key makes the org.json getters throw JSONException, so
     * no partly filled club is built.
     */
    public JsonClub(final JSONObject club) throws JSONException {
        this.id = club.getLong("id");
        this.name = club.getString("nome");
        this.url = club.getString("url");
        this.logo = club.getString("logo");
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getLogo() {
        return logo;
    }
}
