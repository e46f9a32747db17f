/*
 * A User that also carries an activation flag, title, level and background.
 */
package app.user;

public interface ProfileData extends User {
    boolean isActivated();

    String getTitle();

    int getLevel();

    String getBackground();
}
