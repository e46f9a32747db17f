/*
 * Turns friend users into entries of the drawer's friends section. create wraps a User in an
 * ObservableUser. bindItem gives each new item a status-dot action view, an avatar icon loaded
 * asynchronously and a tap that opens messages with that friend. It also registers a
 * FriendStatusListener so the dot, icon and title follow later changes.
 */
package lanvario.lanvario.ui;

import android.graphics.drawable.BitmapDrawable;
import android.view.MenuItem;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;

import app.user.ObservableUser;
import app.user.User;
import app.util.Links;

import com.koushikdutta.ion.Ion;

import lanvario.lanvario.R;

class FriendItemBinder extends DrawerMenuController.MenuItemBinder<ObservableUser, User> {
    final DrawerMenuController controller;

    FriendItemBinder(DrawerMenuController controller) {
        this.controller = controller;
    }
    /**
     * If loading fails, the item keeps its current icon; the status listener calls this again when
     * the avatar changes.
     */
    final void loadIcon(ObservableUser user, MenuItem item) {
        Ion.with(controller.activity).load(user.getAvatar().full).withBitmap().asBitmap().setCallback((e,r)-> {
            if(r != null) item.setIcon(new BitmapDrawable(controller.activity.getResources(),
                    ImageDownloader.prepare(r)));
        });
    }
    @Override
    public ObservableUser create(User to) {
        return new ObservableUser(to);
    }
    @Override
    public void bindItem(MenuItem item, ObservableUser user) {
        // The action view has to be inflated first, because the status dot is looked up inside it.
        item.setActionView(R.layout.menu_amico);
        View v = item.getActionView().findViewById(R.id.stato_online);
        v.setBackground(ContextCompat.getDrawable(controller.activity,user.getStatus().iconRes));
        user.addObserver(new FriendStatusListener(this,item,user,v));
        loadIcon(user,item);
        item.setOnMenuItemClickListener(i -> {
            controller.activity.openUrl(Links.Route.messagesForUser(user.getId()),true);
            controller.drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        });
    }
    @Override
    public void updateItem(MenuItem item, ObservableUser user, User to) {
       user.update(to);
    }
    @Override
    public String getTitle(ObservableUser element) {
        return element.getName();
    }
}
