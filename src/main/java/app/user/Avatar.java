/*
 * Value object for a user's avatar, exposing its full-size image string.
 */
package app.user;

public class Avatar {
    public final String full;

    Avatar(final String thumb, final String full) {
        this.full = full;
    }
}
