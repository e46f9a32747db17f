/*
 * Read-only user snapshot: id, display name, URL, online status and avatar.
 */
package app.user;

public interface User {
    long getId();

    String getName();

    String getUrl();

    UserStatus getStatus();

    Avatar getAvatar();
}
