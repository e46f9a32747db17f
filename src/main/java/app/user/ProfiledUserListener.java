/*
 * Adds empty callbacks for title, level, background and activation changes to UserListener.
 */
package app.user;

public class ProfiledUserListener extends UserListener {
    public void onTitleChanged() {
    }
    public void onLevelChanged(){

    }
    public void onBackgroundChanged() {
    }
    public void onActivatedChanged() {
    }
}
