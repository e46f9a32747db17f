/*
 * Keeps a mutable copy of a Club's fields and tells registered ClubListeners when update brings a
 * changed name, logo or URL. Callers build it from one Club snapshot, add listeners, then pass
 * newer snapshots to update, which applies only a snapshot whose id matches. The id never changes
 * after construction and is the only field used by equals and hashCode, so two instances for the
 * same club are equal whatever their other fields hold.
 */
package app.club;

import java.util.ArrayList;
import java.util.List;

public class ObservableClub {

    private String name;
    private long id;
    private String logo;
    private String url;
    private List<ClubListener> listeners = new ArrayList<>();

    public ObservableClub(final Club club) {
        this.id = club.getId();
        this.name = club.getName();
        this.url = club.getUrl();
        this.logo = club.getLogo();
    }

    public void addListener(final ClubListener listener) {
        listeners.add(listener);
    }

    public String getLogo() {
        return logo;
    }

    /**
     * Setters run in the order name, logo, URL, so listeners hear about each change as it is
     * applied; a snapshot with another id changes nothing and fires nothing.
     */
    public void update(final Club club) {
        if (id != club.getId()) {
            return;
        }
        setName(club.getName());
        setLogo(club.getLogo());
        setUrl(club.getUrl());
    }

    protected void setLogo(final String logo) {
        // equals is called on the stored logo, so the stored value must be non-null; an unchanged
        // logo fires no callback.
        if (this.logo.equals(logo)) {
            return;
        }
        this.logo = logo;
        for (final ClubListener listener : listeners) {
            listener.onLogoChanged();
        }
    }

    public String getName() {
        return name;
    }

    protected void setName(final String name) {
        if (this.name.equals(name)) {
            return;
        }
        this.name = name;
        for (final ClubListener listener : listeners) {
            listener.onNameChanged();
        }

    }

    public String getUrl() {
        return url;
    }

    protected void setUrl(final String url) {
        if (this.url.equals(url)) {
            return;
        }
        this.url = url;
        for (final ClubListener listener : listeners) {
            listener.onUrlChanged();
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        return obj instanceof  ObservableClub && ((ObservableClub) obj).id == this.id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int the same way Long.hashCode does, which keeps it
        // consistent with equals comparing only the id.
        return (int) (id ^ (id >>> 32));
    }
}
