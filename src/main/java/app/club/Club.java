/*
 * Read-only view of a club: numeric id, page URL, name and logo.
 */
package app.club;

public interface Club {
    public long getId();

    public String getUrl();

    public String getName();

    public String getLogo();
}
