/*
 * Mutable, observable copy of a User. It is built from one snapshot, takes later snapshots through
 * update, and tells each registered UserListener when the name, avatar or status actually changes.
 * The URL is replaced with no callback. The listener list is protected, and ProfiledUser iterates
 * it for its own callbacks. The id is fixed after construction and is the only field used by
 * equals and hashCode.
 */
package app.user;

import java.util.ArrayList;
import java.util.List;

public class ObservableUser {
    private String name;
    private long id;
    private Avatar avatar;
    private String url;

    private UserStatus status;

    protected List<UserListener> observers = new ArrayList<>();

    public ObservableUser(final User user) {
        this.id = user.getId();
        this.name = user.getName();
        this.avatar = user.getAvatar();
        this.url = user.getUrl();
        this.status = user.getStatus();
    }

    public Avatar getAvatar() {
        return avatar;
    }

    protected void setAvatar(final Avatar avatar) {
        // Avatars are compared only by their full string, so both the new and the stored avatar
        // must be non-null.
        if (avatar.full.equals(this.avatar.full)) {
            return;
        }
        this.avatar = avatar;

        for (final UserListener observer : observers) {
            observer.onAvatarChanged();
        }
    }

    /**
     * Applies fields in the order name, avatar, URL, status; a snapshot with a different id is
     * ignored entirely.
     */
    public void update(final User user) {
        if (this.id != user.getId()) {
            return;
        }
        setName(user.getName());
        setAvatar(user.getAvatar());
        setUrl(user.getUrl());
        setStatus(user.getStatus());
    }

    public void addObserver(final UserListener listener) {
        observers.add(listener);
    }

    protected void setStatus(final UserStatus status) {
        // Statuses compare by code; each constant has its own code, so this matches comparing the
        // constants, and the argument must be non-null.
        if (status.code == this.status.code) {
            return;
        }
        this.status = status;
        for (final UserListener listener : observers) {
            listener.onStatusChanged();
        }
    }

    protected void setUrl(final String url) {
        this.url = url;
    }

    public long getId() {
        return id;
    }

    protected void setName(final String name) {
        // equals is called on the incoming name, so a snapshot must not carry a null name.
        if (name.equals(this.name)) {
            return;
        }
        this.name = name;
        for (final UserListener listener : observers) {
            listener.onNameChanged();
        }
    }

    public UserStatus getStatus() {
        return status;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        return obj instanceof ObservableUser && ((ObservableUser) obj).id == this.id;
    }

    @Override
    public int hashCode() {
        // Same 64-bit fold as Long.hashCode, matching equals, which compares only the id.
        return (int) (id ^ (id >>> 32));
    }

}
