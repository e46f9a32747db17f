/*
 * Drives the app's navigation drawer. The constructor wires the header views, the dark-mode toggle
 * and the drawer's size, then builds two dynamic menu sections, friends and rooms. Each section is
 * a MenuSection that maps a fixed range of menu ids to observable model objects. The activity
 * pushes data in through bindUser, setFriends, setRooms and setStreaming, and taps on static
 * entries come back through handleNavigationItem. bindUser clears both sections, so calling it
 * after setFriends or setRooms empties those lists again. The status field is shared between
 * updateStatus, which compares against the previous value, and the status dialog.
 */
package lanvario.lanvario.ui;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.club.Club;
import app.club.ObservableClub;
import app.user.Avatar;
import app.user.ObservableUser;
import app.user.ProfiledUser;
import app.user.ProfiledUserListener;
import app.user.User;
import app.user.UserStatus;
import app.util.Links;

import com.koushikdutta.ion.Ion;

import com.google.android.material.navigation.NavigationView;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;

import lanvario.lanvario.R;

class DrawerMenuController {

    MainActivity activity;

    DrawerLayout drawerLayout;

    private Menu menu;
    
    private NavigationView navigationView;

    /**
     * Null until setStreaming runs; while it is null, tapping the streaming entry does nothing.
     */
    private String streamingId;

    private FrameLayout headerLayout;

    private MenuItem statusItem;

    private ImageView avatarView;

    private LinearLayout usernameLayout;

    private ImageView backgroundView;

    private final RelativeLayout darkModeLayout;

    private final ImageView darkModeToggle;

    /**
     * The last status applied by updateStatus. The next update compares against it to decide
     * whether the friends group must be shown or hidden, and the status dialog reads it to
     * preselect a choice.
     */
    private UserStatus status = UserStatus.ONLINE_DISPONIBILE;

    /**
     * Friends use menu ids 201 to 299 and rooms use ids 100 to 197, so the two ranges never
     * overlap.
     */
    private MenuSection<ObservableUser,User> friendsSection;

    private MenuSection<ObservableClub,Club> roomsSection;

    private MenuItem findRoomsItem;

    private MenuItem showOthersItem;

    DrawerMenuController(MainActivity activity, DrawerLayout layout, NavigationView navigationView) {
        this.activity = activity;
        this.drawerLayout = layout;
        this.navigationView = navigationView;
        headerLayout = (FrameLayout) navigationView.getHeaderView(0).findViewById(R.id.navigation_drawer_header);
        menu = navigationView.getMenu();
        statusItem = menu.findItem(R.id.drawer_selettore_stato);
        avatarView = (ImageView) headerLayout.findViewById(R.id.avatar);
        usernameLayout = (LinearLayout) headerLayout.findViewById(R.id.username_con_titolo_lvl);
        backgroundView = (ImageView) headerLayout.findViewById(R.id.sfondo);
        darkModeLayout = (RelativeLayout) headerLayout.findViewById(R.id.toggle_dark_mode_layout);
        darkModeToggle = (ImageView) headerLayout.findViewById(R.id.toggle_dark_mode);
        darkModeLayout.setOnClickListener(view -> {
            // A click while the previous rotation is still running is ignored, so the mode cannot
            // be toggled again mid-animation.
            Animation animation = darkModeToggle.getAnimation();
            if (animation != null && !animation.hasEnded()) return;
            // Start the icon rotating
            boolean targetMode = !activity.isDarkMode();
            RotateAnimation ra = new RotateAnimation(0, 360,  Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            ra.setInterpolator(androidx.core.view.animation.PathInterpolatorCompat.create(0.455f, 0.03f, 0.515f, 0.955f));
            // A repeat count of 1 plays the rotation twice, so the whole spin lasts 800 ms.
            ra.setRepeatCount(1);
            ra.setDuration(400);
            ra.setFillAfter(false);
            // Swaps the icon during the rotation
            ra.setInterpolator(new ThresholdInterpolator(DrawerMenuController.this, targetMode));
            ra.setAnimationListener(new AnimationEndListener(DrawerMenuController.this, activity));
            darkModeToggle.startAnimation(ra);
            // The "appDrawerSwitch" origin must match the check in the dark-mode listener, which
            // skips the icon update for switches started here.
            activity.evaluateScript(Links.JsCommand.toggleDarkMode("appDrawerSwitch"));
        });
        updateDarkModeIcon(activity.isDarkMode());
        // Besides the icon, every change recolors the drawer background and dims the header image
        // to 40% in dark mode, restoring full opacity in light mode.
        activity.addDarkModeListener((darkMode, source) -> {
            // Switches started from this drawer already update the icon through the animation
            if (!"appDrawerSwitch".equals(source)) updateDarkModeIcon(darkMode);
            if (darkMode) {
                navigationView.setBackgroundColor(ContextCompat.getColor(activity, R.color.lmNero3));
                backgroundView.setAlpha(0.4f);
            } else {
                navigationView.setBackgroundColor(ContextCompat.getColor(activity, R.color.lmNero));
                backgroundView.setAlpha(1.0f);
            }
        });
        // A null tint list keeps the icons' own colors, such as the avatar and logo bitmaps set on
        // the dynamic items.
        navigationView.setItemIconTintList(null);
        // Measure the drawer once it has been laid out
        navigationView.post(() -> {
            Resources resources = activity.getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            DisplayMetrics real = new DisplayMetrics();
            WindowManager wm = activity.getWindowManager();
            Display display = wm.getDefaultDisplay();
            display.getMetrics(real);
            // Calculate the width of the drawer so it fits the screen, or it becomes too big
            int orientation = resources.getConfiguration().orientation;
            // In landscape the height is the shorter side, so the drawer is sized from the short
            // side in both orientations.
            int realWidth = orientation == Configuration.ORIENTATION_LANDSCAPE ? real.heightPixels : real.widthPixels;
            float relativeWidth = realWidth / dm.density;
            float padding = 56;
            // Example: a 1080 px wide screen at density 3 is 360 dp; 360 - 56 = 304 dp, which is
            // below the 320 cap, so the drawer becomes 912 px wide.
            float width = Math.min(relativeWidth - padding, 320); // 320 is the maximum width
            DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) navigationView.getLayoutParams();
            params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, dm);
            navigationView.setLayoutParams(params);
            // The header keeps a 16:9 aspect ratio
            LinearLayout.LayoutParams headerLayoutParams = (LinearLayout.LayoutParams) headerLayout.getLayoutParams();
            // 1.777 approximates 16/9; with 304 dp the header gets about 171 dp, roughly 513 px at
            // density 3.
            double dynamicHeight = width / 1.777;
            headerLayoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dynamicHeight, dm);
            headerLayout.setLayoutParams(headerLayoutParams);
        });
        activity.setupDrawer(layout);
        navigationView.setNavigationItemSelectedListener(activity);
        initFriendsSection();
        initRoomsSection();
    }

    private void initRoomsSection() {
        // Room entries show the club logo, loaded asynchronously, and open the club page on tap;
        // if the load fails, the item keeps its current icon.
        MenuItemBinder<ObservableClub,Club> binder = new MenuItemBinder<ObservableClub, Club>() {
                    @Override
                    public ObservableClub create(Club to) {
                        return new ObservableClub(to);
                    }

                    @Override
                    public void bindItem(MenuItem item, ObservableClub room) {
                        Ion.with(activity).load(room.getLogo()).withBitmap().asBitmap().setCallback((e,r)-> {
                            if(r != null) item.setIcon(new BitmapDrawable(activity.getResources(),
                                    ImageDownloader.prepare(r)));
                        });
                        item.setOnMenuItemClickListener(i -> {
                            activity.openUrl(Links.toAbsoluteUrl(room.getUrl()),true);
                            drawerLayout.closeDrawer(GravityCompat.START);
                            return true;
                        });
                    }

                    @Override
                    public void updateItem(MenuItem item, ObservableClub room, Club to) {
                        // Only the observable model receives the new data; the title and icon set
                        // at bind time are not touched here.
                        room.update(to);
                    }

            @Override
            public String getTitle(ObservableClub element) {
                return element.getName();
            }
        };
        // Ids 100 to 197 allow at most 98 rooms; any further rooms in the list are not shown.
        roomsSection = new MenuSection<>(R.id.drawer_menu_gruppo_stanze,100,197,binder);
        showOthersItem = menu.findItem(R.id.nav_stanze_mostra_altre);
        showOthersItem.setOnMenuItemClickListener((i)-> {
            activity.evaluateAction(Links.JsCommand.GESTISCI_STANZE);
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        });
        findRoomsItem = menu.findItem(R.id.nav_stanze_trova);
        findRoomsItem.setOnMenuItemClickListener((i)-> {
            activity.openAction(Links.Route.STANZE,true);
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        });
    }

    void closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Example: a count of 150 shows "+99" and a count of 7 shows "7". For the streaming entry the
     * text is left as it is and only the badge is shown. Zero or less hides the badge with
     * INVISIBLE, so it keeps its space.
     */
    void setSectionCounter(int itemId, int count) {
        MenuItem item = menu.findItem(itemId);
        View actionView = item.getActionView();
        TextView counter = (TextView) actionView.findViewById(R.id.contatore_sezione);
        if (count > 0) {
            if (itemId != R.id.nav_streaming) counter.setText(count > 99 ? "+99" : String.valueOf(count));
            counter.setVisibility(View.VISIBLE);
        } else {
            counter.setVisibility(View.INVISIBLE);
        }
    }

    /*
     * DRAWER CONTENT MANAGEMENT
     */

    private class MenuSection<T,B> {

        /**
         * The first and last menu ids owned by the section, both inclusive; each id is also used
         * as the item's order value.
         */
        private final int firstIndex;

        private final int lastIndex;

        /**
         * Bound model objects keyed by menu id. They always fill consecutive ids from firstIndex,
         * because refresh adds in id order and removes only the tail.
         */
        private SparseArray<T> items;

        private MenuItemBinder<T,B> binder;

        private final int groupId;

        MenuSection(int groupId,int scopeStart,int scopeEnd, MenuItemBinder<T, B> binder) {
            this.groupId = groupId;
            firstIndex = scopeStart;
            lastIndex = scopeEnd;
            items = new SparseArray<>();
            this.binder = binder;
        }

        /**
         * Removes every id in the range from the menu, bound or not, and drops all bound models,
         * so the next refresh recreates each item.
         */
        void clear() {
            for(int i = firstIndex; i <= lastIndex; ++i)
                menu.removeItem(i);
            items = new SparseArray<>();
        }

        /**
         * Refreshes a menu section replacing its items.
         * @param newItems The items to be added to the section. The list must be sorted
         *                 by the desired order.
         */
        void refresh(List<? extends B> newItems) {
            // Menu items are kept in a SparseArray keyed by their menu id,
            // so existing items can be updated instead of being recreated.
            // Walking the section's id range against the new list tells
            // which items need to be updated, added or removed.
            Iterator<? extends B> it = newItems.iterator();
            // Each new element pairs with the next id. Trace: ids 201 to 203 are bound and the new
            // list has two users. 201 matches and is updated, 202 differs and is recreated, 203
            // has no element and is removed, and 204 is unbound, so the loop returns.
            for(int menuItemId = firstIndex; menuItemId <= lastIndex; ++menuItemId) {
                // Check if there is another item to be set to the menu at this index
                if(!it.hasNext()) {
                    // No more elements: remove the leftover items bound to the following ids
                    T item = items.get(menuItemId);
                    // Since bound ids are consecutive, the first unbound id after the list ends
                    // means nothing further needs removing.
                    if(item == null) {
                        // No item is bound to this id, so the section has ended
                        return;
                    } else {
                        items.delete(menuItemId);
                        menu.removeItem(menuItemId);
                    }
                } else {
                    // If there is another item to be added, check against the current menu item.
                    B element = it.next();
                    T boundItem = items.get(menuItemId);
                    if(boundItem == null) {
                        // If no element is bound to the menu, create it and bind it to the menu.
                        T modelItem = binder.create(element);
                        MenuItem added = menu.add(groupId,menuItemId,menuItemId,binder.getTitle(modelItem));
                        binder.bindItem(added,modelItem);
                        items.put(menuItemId,modelItem);
                    } else if(!binder.create(element).equals(boundItem)) {
                        // If there is an element and it differs from the one to be added, remove and recreate
                        menu.removeItem(menuItemId);
                        T modelItem = binder.create(element);
                        MenuItem added = menu.add(groupId,menuItemId,menuItemId,binder.getTitle(modelItem));
                        binder.bindItem(added,modelItem);
                        items.put(menuItemId,modelItem);
                    } else {
                        // If there is the same element, just update it
                        binder.updateItem(menu.findItem(menuItemId),boundItem,element);
                    }
                }
            }
        }

    }

    /**
     * The adapter a MenuSection relies on. create wraps a data object B into the model T, getTitle
     * gives the item text, bindItem sets up a newly added item once, and updateItem pushes new
     * data into a model that is already bound.
     */
    public abstract static class MenuItemBinder<T,B>  {

        abstract public void bindItem(MenuItem item, T element);

        abstract public void updateItem(MenuItem item, T element, B to);

        abstract public T create(B to);

        abstract public String getTitle(T element);

    }

    void setStreaming(String id, String title) {
        MenuItem item = menu.findItem(R.id.nav_streaming);
        streamingId = id;
        // setVisible returns the same item, so the title is applied to the streaming entry.
        item.setVisible(true).setTitle(title);
    }

    void setFriends(List<? extends User> newFriends) {
        friendsSection.refresh(newFriends);
    }

    /**
     * With showOthers, "show others" replaces "find rooms".
     */
    void setRooms(List<? extends Club> newRooms, boolean showOthers) {
        roomsSection.refresh(newRooms);
        if(showOthers) {
            findRoomsItem.setVisible(false);
            showOthersItem.setVisible(true);
        } else {
            showOthersItem.setVisible(false);
            findRoomsItem.setVisible(true);
        }
    }

    void lockDrawer() {
        // Locked closed keeps the drawer shut and stops the user from swiping it open.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    void unlockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Both sections are emptied first in either case. A null user hides the header and drops the
     * profile click handlers. Otherwise the header is filled from the user and an observer keeps
     * each field in step; every call registers a further observer on that user.
     */
    public void bindUser(ProfiledUser user) {
        friendsSection.clear();
        roomsSection.clear();
        if(user == null) {
            headerLayout.setVisibility(View.GONE);
            usernameLayout.setOnClickListener(null);
            avatarView.setOnClickListener(null);
        } else {
            headerLayout.setVisibility(View.VISIBLE);
            usernameLayout.setOnClickListener((v) -> {
                activity.openUrl(Links.toAbsoluteUrl(user.getUrl()),true);
                drawerLayout.closeDrawer(navigationView);
            });
            avatarView.setOnClickListener((v) -> {
                activity.openUrl(Links.toAbsoluteUrl(user.getUrl()),true);
                drawerLayout.closeDrawer(navigationView);
            });
            setUsername(user.getName());
            loadAvatar(user.getAvatar());
            setLevelTitle(user.getTitle(),user.getLevel());
            loadBackground(user.getBackground());
            updateStatus(user.getStatus());
            // The status entry appears only for activated users.
            setStatusVisible(user.isActivated());
            user.addObserver(new ProfiledUserListener(){

                @Override
                public void onAvatarChanged() {
                    loadAvatar(user.getAvatar());
                }

                @Override
                public void onStatusChanged() {
                    updateStatus(user.getStatus());
                }

                @Override
                public void onNameChanged() {
                    setUsername(user.getName());
                }

                @Override
                public void onActivatedChanged() {
                    setStatusVisible(user.isActivated());
                }

                @Override
                public void onLevelChanged() {
                    setLevelTitle(user.getTitle(),user.getLevel());
                }

                @Override
                public void onBackgroundChanged() {
                    loadBackground(user.getBackground());
                }

                @Override
                public void onTitleChanged() {
                    setLevelTitle(user.getTitle(),user.getLevel());
                }

            });
        }
    }

    /*
     * USER PROFILE PANEL
     */

    private void loadAvatar(Avatar avatar) {
        // Only the full-size avatar URL is loaded; if loading fails, the previous image stays.
        Ion.with(activity).load(avatar.full).withBitmap().asBitmap().setCallback((e,r) -> {
            if(r != null) avatarView.setImageBitmap(r);
        });
    }

    /**
     * Example: going from invisible to busy shows the friends group again. Going from connected to
     * a disconnected status hides it. Going from busy to available leaves its visibility
     * unchanged, because the previous status was connected and not invisible.
     */
    private void updateStatus(UserStatus s) {
        statusItem.setIcon(ContextCompat.getDrawable(activity, s.iconRes)).setTitle(activity.getString(s.labelRes));
        if(s.connected) {
            // The friends group is hidden while the status is invisible
            if (s == UserStatus.ONLINE_INVISIBILE) {
                menu.setGroupVisible(R.id.drawer_menu_gruppo_amici,false);
            } else if(status == UserStatus.ONLINE_INVISIBILE || !status.connected) {
                menu.setGroupVisible(R.id.drawer_menu_gruppo_amici,true);
            }
        } else if(status.connected) {
            menu.setGroupVisible(R.id.drawer_menu_gruppo_amici,false);
        }
        status = s;
    }

    private void loadBackground(String image) {
        View shadow = headerLayout.findViewById(R.id.shadow);
        if(image == null) {
            backgroundView.setVisibility(View.GONE);
            shadow.setVisibility(View.GONE);
        } else {
            // The background and shadow become visible only when the bitmap arrives; if loading
            // fails, they keep their previous visibility.
            Ion.with(activity).load(image).withBitmap().asBitmap().setCallback((e,r) -> {
                if (r != null) {
                    backgroundView.setVisibility(View.VISIBLE);
                    shadow.setVisibility(View.VISIBLE);
                    backgroundView.setImageBitmap(r);
                }
            });
        }
    }

    private void setLevelTitle(String title, int level) {
        TextView levelView = (TextView) headerLayout.findViewById(R.id.titolo_livello);
        // Without a title the text is the level label followed by the number; with a title it is
        // the title, a middle dot, then the label and number. MessageFormat formats the number for
        // the locale, so a level of 1200 appears as "1,200" in English.
        levelView.setText(title == null ? MessageFormat.format("{0} {1}",activity.getString(R.string.livello),level)
                : MessageFormat.format("{0} \u00b7 {1} {2}",title,activity.getString(R.string.livello),level));
    }

    private void setStatusVisible(boolean visible) {
        statusItem.setVisible(visible);
    }

    private void setUsername(String name) {
        TextView nameView = (TextView) headerLayout.findViewById(R.id.username);
        nameView.setText(name);
    }

    void updateDarkModeIcon(boolean darkMode) {
        darkModeToggle.setImageResource(darkMode?R.drawable.ic_lm_luna:R.drawable.ic_lm_sole);
    }

    private void showStatusDialog() {
        // The dialog is offered only while the current status is connected.
        if(!status.connected) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,R.style.AppTheme_AlertDialogCustom);
        CharSequence[] choices = {
                activity.getString(UserStatus.ONLINE_DISPONIBILE.labelRes),
                activity.getString(UserStatus.ONLINE_OCCUPATO.labelRes),
                activity.getString(UserStatus.ONLINE_INVISIBILE.labelRes)
        };
        // Codes 1, 2 and 3 map to choices 0, 1 and 2; any other code gives -1, so no choice is
        // preselected.
        int checked = status.code == 1 ? 0 : (status.code == 2 ? 1 : (status.code == 3 ? 2 : -1));
        builder.setTitle(R.string.stato_online);
        builder.setSingleChoiceItems(choices, checked, (dialog, which) -> {
            // Choices 0, 1 and 2 are the statuses with codes 1, 2 and 3.
            activity.evaluateScript(Links.JsCommand.setUserStatus(which + 1));
            dialog.dismiss();
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Entries that open a route, go home or log out also close the drawer; the dialog-style
     * actions, streaming and the status selector leave it open.
     */
    void handleNavigationItem(MenuItem menuItem) {
        switch(menuItem.getItemId()) {
            case R.id.nav_nuovi_arrivati:
                activity.evaluateAction(Links.JsCommand.NUOVI_ARRIVATI);
                break;
            case R.id.nav_streaming:
                if(streamingId != null) {
                    activity.evaluateScript(Links.JsCommand.openStreamingBox(streamingId));
                }
                break;
            case R.id.nav_piattaforme:
                activity.evaluateAction(Links.JsCommand.FACEBOX_PIATTAFORME);
                break;
            case R.id.nav_compleanni:
                activity.evaluateAction(Links.JsCommand.COMPLEANNI);
                break;
            case R.id.nav_novita:
                activity.openAction(Links.Route.NOVITA,true);
                closeDrawer();
                break;
            case R.id.nav_home:
                activity.evaluateAction(Links.JsCommand.APRI_HOME);
                closeDrawer();
                break;
            case R.id.nav_mercatino:
                activity.openAction(Links.Route.MERCATINO,true);
                closeDrawer();
                break;
            case R.id.nav_domande:
                activity.openAction(Links.Route.DOMANDE,true);
                closeDrawer();
                break;
            case R.id.nav_supporto:
                activity.openAction(Links.Route.CENTRO_SUPPORTO,true);
                closeDrawer();
                break;
            case R.id.nav_impostazioni:
                activity.openAction(Links.Route.IMPOSTAZIONI,true);
                closeDrawer();
                break;
            case R.id.nav_esci: // for the logout button
                activity.evaluateAction(Links.JsCommand.LOGOUT);
                closeDrawer();
                break;
            case R.id.drawer_selettore_stato:
                showStatusDialog();
                break;
        }
    }

    int getDrawerHeight() {
        return drawerLayout.getHeight();
    }

    int getDrawerWidth() {
        return drawerLayout.getWidth();
    }

    /**
     * Returns the toggle's center in window coordinates: the top-left corner plus half the
     * measured size. Example: a corner at (600, 80) with a 48 by 48 size gives (624, 104). The
     * result is meaningful only after layout.
     */
    int[] getDarkModeLocation() {
        int[] pos = new int[2];
        darkModeLayout.getLocationInWindow(pos);
        pos[0] += darkModeLayout.getMeasuredWidth() / 2;
        pos[1] += darkModeLayout.getMeasuredHeight() / 2;
        return pos;
    }

    boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    void hideStreaming() {
        menu.findItem(R.id.nav_streaming).setVisible(false);
    }

    private void initFriendsSection() {
        MenuItemBinder<ObservableUser,User> binder = new FriendItemBinder(this);
        // Friends take ids 201 to 299, at most 99 entries.
        friendsSection = new MenuSection<>(R.id.drawer_menu_gruppo_amici,201,299,binder);
    }

}
