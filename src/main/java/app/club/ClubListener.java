/*
 * Empty callbacks that ObservableClub calls when a club's name, logo or URL changes.
 */
package app.club;

public class ClubListener {
    public void onNameChanged() {
    }
    public void onLogoChanged() {
    }

    public void onUrlChanged() {
    }
}
