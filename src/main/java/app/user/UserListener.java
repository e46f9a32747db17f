/*
 * Empty callbacks for avatar, status and name changes that subclasses override.
 */
package app.user;

public class UserListener {
    public void onAvatarChanged() {
    }

    public void onStatusChanged() {
    }

    public void onNameChanged() {
    }
}
