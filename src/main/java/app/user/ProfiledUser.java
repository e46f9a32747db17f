/*
 * Adds level, title, background and activation state to the observable user and fires
 * ProfiledUserListener callbacks when any of them changes. update applies the base fields through
 * ObservableUser first, then the profile fields in a fixed order. Each profile setter casts every
 * registered observer to ProfiledUserListener, so every observer added to a ProfiledUser must be
 * of that type, or notification throws ClassCastException.
 */
package app.user;

import app.util.AppUtils;

public class ProfiledUser extends ObservableUser {

    private int level;
    private String title;
    private String background;
    private boolean activated;

    public ProfiledUser(final ProfileData user) {
        super(user);
        this.level = user.getLevel();
        this.title = user.getTitle();
        this.background = user.getBackground();
        this.activated = user.isActivated();
    }

    protected void setLevel(final int level) {
        if (level == this.level) {
            return;
        }
        this.level = level;
        for (final UserListener listener : observers) {
            ((ProfiledUserListener) listener).onLevelChanged();
        }

    }

    /**
     * A user with a different id is ignored. The base fields are applied first through
     * super.update, then the profile fields.
     */
    public void update(final ProfileData user) {
        // Checked here as well as in super.update, so a snapshot with another id also skips the
        // profile fields.
        if (getId() != user.getId()) {
            return;
        }
        super.update(user);
        setLevel(user.getLevel());
        setTitle(user.getTitle());
        setBackground(user.getBackground());
        setActivated(user.isActivated());
    }

    protected void setActivated(final boolean activated) {
        // Only a real flip of the flag stores it and fires onActivatedChanged.
        if (activated == this.activated) {
            return;
        }
        this.activated = activated;
        for (final UserListener listener : observers) {
            ((ProfiledUserListener) listener).onActivatedChanged();
        }

    }

    protected void setBackground(final String bg) {
        // The new and stored backgrounds are each passed through AppUtils.orEmpty before
        // comparing; when the results match, the field and the listeners are left alone.
        if (AppUtils.orEmpty(bg).equals(AppUtils.orEmpty(this.background))) {
            return;
        }
        this.background = bg;
        for (final UserListener listener : observers) {
            ((ProfiledUserListener)listener).onBackgroundChanged();
        }
    }

    protected void setTitle(final String title) {
        // Same comparison as the background, through AppUtils.orEmpty on both sides.
        if (AppUtils.orEmpty(title).equals(AppUtils.orEmpty(this.title))) {
            return;
        }
        this.title = title;
        for (final UserListener listener : observers) {
            ((ProfiledUserListener)listener).onTitleChanged();
        }
    }

    public boolean isActivated() {
        return activated;
    }

    public int getLevel() {
        return this.level;
    }

    public String getBackground() {
        return this.background;
    }

    public String getTitle() {
        return this.title;
    }
}
