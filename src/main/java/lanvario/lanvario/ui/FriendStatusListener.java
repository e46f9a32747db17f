/*
 * Keeps one friend's drawer entry in step with its ObservableUser. A new avatar reloads the icon
 * through the binder, a status change repaints the status dot, and a name change retitles the menu
 * item.
 */
package lanvario.lanvario.ui;

import android.view.MenuItem;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.user.ObservableUser;
import app.user.UserListener;

class FriendStatusListener extends UserListener {
    final FriendItemBinder binder;
    final MenuItem item;
    final ObservableUser user;
    final View view;
    FriendStatusListener(FriendItemBinder binder, MenuItem item, ObservableUser user, View view) {
        this.binder = binder;
        this.item = item;
        this.user = user;
        this.view = view;
    }
    @Override
    public void onAvatarChanged() {
        binder.loadIcon(user,item);
    }
    @Override
    public void onStatusChanged() {
        // The drawable is fetched again on each change, so the dot matches the status at that
        // moment.
        view.setBackground(ContextCompat.getDrawable(binder.controller.activity,user.getStatus().iconRes));
    }
    @Override
    public void onNameChanged() {
        item.setTitle(user.getName());
    }
}
