/*
 * Checks MainActivity's navigation drawer as the page fills it through WebAppInterface: the user
 * header, the online-status dialog, dark mode, fixed items, counters, streaming, friends and
 * rooms. Each test starts from App.loggedIn and checks menu items, header views and the last
 * javascript: URL sent to the WebView. Dynamic items have numeric ids, with friends from 201 and
 * rooms from 100, that stay stable while their list is refreshed.
 */
package lanvario.lanvario.ui;

import static lanvario.lanvario.TestSupport.context;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.navigation.NavigationView;

import lanvario.lanvario.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The navigation drawer, filled by the site's pages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class DrawerJobsTest {
    private static Menu menu(App app) {
        return ((NavigationView) app.view(R.id.nav_view)).getMenu();
    }

    private static <T extends View> T header(App app, int id) {
        // The header is the NavigationView's first header view.
        return ((NavigationView) app.view(R.id.nav_view)).getHeaderView(0).findViewById(id);
    }

    private static String text(App app, int id) {
        return ((TextView) header(app, id)).getText().toString();
    }

    private static int resource(Drawable drawable) {
        // The resource id the shadow drawable was created from, used to tell icons apart.
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void headerShowsUserUpdatesAndClears() {
        App app = new App().loggedIn();
        assertEquals(View.VISIBLE, header(app, R.id.navigation_drawer_header).getVisibility());
        assertEquals("mario", text(app, R.id.username));
        // Title and level are joined with a middle dot.
        assertEquals("Gold \u00b7 Livello 5", text(app, R.id.titolo_livello));
        MenuItem status = menu(app).findItem(R.id.drawer_selettore_stato);
        assertTrue(status.isVisible());
        assertEquals("Disponibile", status.getTitle().toString());

        // A partial update changes only the keys it gives: a null titolo leaves only the level,
        // and attivato false hides the status item.
        app.page.aggiornaUtente("{username: 'mario2', livello: 6, titolo: null, attivato: false}");
        assertEquals("mario2", text(app, R.id.username));
        assertEquals("Livello 6", text(app, R.id.titolo_livello));
        assertFalse(status.isVisible());

        // Username and avatar both open the profile from USER's url, which the update above did
        // not change.
        header(app, R.id.username_con_titolo_lvl).performClick();
        assertEquals("javascript:AppWebViewJs.apriUrl('https://www.lanvario.it/utente/mario', true)", app.last());
        header(app, R.id.avatar).performClick();
        assertEquals("javascript:AppWebViewJs.apriUrl('https://www.lanvario.it/utente/mario', true)", app.last());

        // An avatar without thumb and full, and a setUtente with only an id, leave the shown name
        // as it was.
        app.page.aggiornaUtente("{avatar: 'senza thumb e full'}");
        app.page.setUtente("{id: 9}");
        assertEquals("mario2", text(app, R.id.username));
        app.page.setUtenteSloggato();
        // Logging out hides the whole header.
        assertEquals(View.GONE, header(app, R.id.navigation_drawer_header).getVisibility());
    }

    @Test
    public void statusDialogSendsChosenStatusAndStatusRulesTheFriendsGroup() {
        App app = new App().loggedIn();
        // Adds giulia as item 201 so that the friend checks below have an item.
        app.page.setListaAmici("{lista: [" + FRIEND_GIULIA + "]}");
        app.tap(R.id.drawer_selettore_stato);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        // Position 0 is checked because mario's statoOnline is 1.
        assertEquals(0, choices.getCheckedItemPosition());
        // Choosing position 1 sends state 2 and closes the dialog.
        choices.performItemClick(choices, 1, 1);
        assertEquals("javascript:AppWebViewJs.impostaStatoUtente(2)", app.last());
        assertFalse(dialog.isShowing());

        MenuItem friend = menu(app).findItem(201);
        // Statuses 3 and 4 hide the friends item while 1 and 2 show it; status 3 also sets the
        // status item's title and icon to invisible.
        app.page.aggiornaUtente("{statoOnline: 3}");
        assertEquals("Invisibile", menu(app).findItem(R.id.drawer_selettore_stato).getTitle().toString());
        assertEquals(R.drawable.stato_online_invisibile, resource(menu(app).findItem(R.id.drawer_selettore_stato).getIcon()));
        assertFalse(friend.isVisible());
        app.page.aggiornaUtente("{statoOnline: 2}");
        assertTrue(friend.isVisible());
        app.page.aggiornaUtente("{statoOnline: 4}");
        assertFalse(friend.isVisible());
        app.tap(R.id.drawer_selettore_stato);
        // A second tap shows the same dialog object, not a new one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        app.page.aggiornaUtente("{statoOnline: 1}");
        assertTrue(friend.isVisible());
    }

    @Test
    public void darkModeFromToggleAndFromPage() {
        App app = new App().loggedIn();
        ImageView icon = header(app, R.id.toggle_dark_mode);
        // Light mode shows the sun icon.
        assertEquals(R.drawable.ic_lm_sole, resource(icon.getDrawable()));
        header(app, R.id.toggle_dark_mode_layout).performClick();
        assertEquals("javascript:AppWebViewJs.toggleDarkMode('appDrawerSwitch')", app.last());
        // The tap only asks the page and starts an animation; the mode changes when the page
        // answers through onDarkModeToggle.
        assertNotNull(icon.getAnimation());

        // Dark mode recolours the drawer, the toolbar, the loading screen and the progress bar.
        app.page.onDarkModeToggle(true, "appDrawerSwitch");
        assertTrue(app.activity.isDarkMode());
        int dark = ContextCompat.getColor(context(), R.color.lmNero3);
        assertEquals(dark, ((ColorDrawable) app.view(R.id.nav_view).getBackground()).getColor());
        assertEquals(dark, ((ColorDrawable) app.view(R.id.toolbar).getBackground()).getColor());
        assertEquals(ContextCompat.getColor(context(), R.color.lmNero2), ((ColorDrawable) app.view(R.id.loading_layout).getBackground()).getColor());
        assertEquals(R.drawable.lm_progress_bar_dark,
                resource(((android.widget.ProgressBar) app.view(R.id.loading_progress_bar)).getIndeterminateDrawable()));

        // setDarkMode sets the icon directly: the sun when off, the moon when on.
        app.page.setDarkMode(false);
        assertFalse(app.activity.isDarkMode());
        assertEquals(R.drawable.ic_lm_sole, resource(icon.getDrawable()));
        assertEquals(ContextCompat.getColor(context(), R.color.lmBlu), ((ColorDrawable) app.view(R.id.toolbar).getBackground()).getColor());
        app.page.setDarkMode(true);
        assertEquals(R.drawable.ic_lm_luna, resource(icon.getDrawable()));
    }

    @Test
    public void fixedItemsSendTheirCommandsOrOpenTheirPages() {
        App app = new App().loggedIn();
        // items and sent are parallel arrays, so tapping items[i] must send sent[i].
        int[] items = {R.id.nav_home, R.id.nav_novita, R.id.nav_mercatino, R.id.nav_domande, R.id.nav_nuovi_arrivati,
                R.id.nav_piattaforme, R.id.nav_compleanni, R.id.nav_supporto, R.id.nav_impostazioni, R.id.nav_esci};
        String[] sent = {"AppWebViewJs.apriHome()", "AppWebViewJs.apriUrl('https://www.lanvario.it/novita/', true)",
                "AppWebViewJs.apriUrl('https://www.lanvario.it/mercatino/', true)", "AppWebViewJs.apriUrl('https://www.lanvario.it/domande/1', true)",
                "AppWebViewJs.apriPageboxPresentazioni()", "AppWebViewJs.apriFboxPiattaforme()", "AppWebViewJs.apriPageboxCompleanni()",
                "AppWebViewJs.apriUrl('https://www.lanvario.it/supporto/', true)", "AppWebViewJs.apriUrl('https://www.lanvario.it/utente/impostazioni', true)",
                "AppWebViewJs.eseguiLogout()"};
        for (int i = 0; i < items.length; i++) {
            app.tap(items[i]);
            assertEquals("javascript:" + sent[i], app.last());
        }
    }

    @Test
    public void openingTheDrawerTellsThePage() {
        App app = new App().loggedIn();
        app.openDrawer();
        // Opening the drawer sends triggerDrawerAperto to the page.
        assertEquals("javascript:AppWebViewJs.triggerDrawerAperto()", app.last());
    }

    private static TextView counter(App app, int itemId) {
        // The counter lives in the menu item's action view.
        return menu(app).findItem(itemId).getActionView().findViewById(R.id.contatore_sezione);
    }

    @Test
    public void sectionCountersAndStreamingLink() {
        App app = new App().loggedIn();
        app.page.setContatoreSezioni("home", 3);
        assertEquals("3", counter(app, R.id.nav_home).getText().toString());
        assertEquals(View.VISIBLE, counter(app, R.id.nav_home).getVisibility());
        app.page.setContatoreSezioni("domande", 120);
        // Counts above 99 show as +99.
        assertEquals("+99", counter(app, R.id.nav_domande).getText().toString());
        app.page.setContatoreSezioni("home", 0);
        // Zero hides the counter but keeps its space, since it becomes INVISIBLE and not GONE.
        assertEquals(View.INVISIBLE, counter(app, R.id.nav_home).getVisibility());
        app.page.setContatoreSezioni("streaming", 1);
        // The streaming counter updates even while its item is hidden.
        assertEquals(View.VISIBLE, counter(app, R.id.nav_streaming).getVisibility());

        MenuItem streaming = menu(app).findItem(R.id.nav_streaming);
        assertFalse(streaming.isVisible());
        // A link with an id and a titolo shows the item under that title, and tapping it opens the
        // streaming box with that id.
        app.page.setLinkStreaming("{id: 'lanvario', titolo: 'In diretta'}");
        assertTrue(streaming.isVisible());
        assertEquals("In diretta", streaming.getTitle().toString());
        app.tap(R.id.nav_streaming);
        assertEquals("javascript:AppWebViewJs.apriFboxStreaming('lanvario')", app.last());
        // A null link, or one without titolo, hides the item again.
        app.page.setLinkStreaming(null);
        assertFalse(streaming.isVisible());
        app.page.setLinkStreaming("{id: 'x'}");
        assertFalse(streaming.isVisible());
    }

    /**
     * Friend JSON shared with the status test: giulia has status 1, and luca has status 2, which
     * shows the busy dot.
     */
    static final String FRIEND_GIULIA = "{id: 8, username: 'giulia', avatar: {thumb: 't', full: 'file:///g.png'}, url: '/utente/giulia', statoOnline: 1}";
    static final String FRIEND_LUCA = "{id: 9, username: 'luca', avatar: {thumb: 't', full: 'file:///l.png'}, url: '/utente/luca', statoOnline: 2}";

    @Test
    public void friendsFillTheirSectionAndOpenMessages() {
        App app = new App().loggedIn();
        app.page.setListaAmici("{lista: [" + FRIEND_GIULIA + ", " + FRIEND_LUCA + "]}");
        App.idle();
        // Friends take ids from 201 in list order.
        assertEquals("giulia", menu(app).findItem(201).getTitle().toString());
        assertEquals("luca", menu(app).findItem(202).getTitle().toString());
        View dot = menu(app).findItem(202).getActionView().findViewById(R.id.stato_online);
        assertEquals(R.drawable.stato_online_occupato, resource(dot.getBackground()));

        MenuItem giulia = menu(app).findItem(201);
        // Sending giulia again with a new name and status reuses the same MenuItem, and luca, who
        // is no longer listed, is removed.
        app.page.setListaAmici("{lista: [" + FRIEND_GIULIA.replace("statoOnline: 1", "statoOnline: 3").replace("'giulia'", "'giulia.b'") + "]}");
        App.idle();
        assertSame(giulia, menu(app).findItem(201));
        assertEquals("giulia.b", menu(app).findItem(201).getTitle().toString());
        assertEquals(R.drawable.stato_online_invisibile,
                resource(menu(app).findItem(201).getActionView().findViewById(R.id.stato_online).getBackground()));
        assertNull(menu(app).findItem(202));

        app.tap(201);
        // Tapping a friend opens the messages page with that friend's id.
        assertEquals("javascript:AppWebViewJs.apriUrl('https://www.lanvario.it/utente/messaggi?u=8', true)", app.last());
        app.page.setListaAmici("{lista: [" + FRIEND_LUCA + "]}");
        App.idle();
        // Ids follow list position, so 201 now stands for luca and opens his messages.
        assertEquals("luca", menu(app).findItem(201).getTitle().toString());
        app.tap(201);
        assertEquals("javascript:AppWebViewJs.apriUrl('https://www.lanvario.it/utente/messaggi?u=9', true)", app.last());
        // An entry with only an id leaves the earlier items in place.
        app.page.setListaAmici("{lista: [{id: 1}]}");
        assertNotNull(menu(app).findItem(201));
    }

    @Test
    public void roomsFillTheirSectionAndSwitchShowOthersAndFind() {
        App app = new App().loggedIn();
        // Rooms take ids from 100 in list order, and each one opens its url.
        app.page.setListaStanze("{altre: false, lista: [{id: 1, nome: 'Retrogaming', url: '/stanze/retro', logo: 'file:///r.png'},"
                + " {id: 2, nome: 'Speedrun', url: '/stanze/speed', logo: 'file:///s.png'}]}");
        App.idle();
        assertEquals("Retrogaming", menu(app).findItem(100).getTitle().toString());
        assertEquals("Speedrun", menu(app).findItem(101).getTitle().toString());
        // With altre false the find item shows and the show-others item is hidden; altre true
        // swaps them.
        assertTrue(menu(app).findItem(R.id.nav_stanze_trova).isVisible());
        assertFalse(menu(app).findItem(R.id.nav_stanze_mostra_altre).isVisible());
        app.tap(101);
        assertEquals("javascript:AppWebViewJs.apriUrl('https://www.lanvario.it/stanze/speed', true)", app.last());
        app.tap(R.id.nav_stanze_trova);
        assertEquals("javascript:AppWebViewJs.apriUrl('https://www.lanvario.it/utente/stanze', true)", app.last());

        app.page.setListaStanze("{altre: true, lista: [{id: 3, nome: 'Quiz', url: '/stanze/quiz', logo: 'file:///q.png'}]}");
        App.idle();
        assertEquals("Quiz", menu(app).findItem(100).getTitle().toString());
        // A shorter list removes the items past its end.
        assertNull(menu(app).findItem(101));
        assertTrue(menu(app).findItem(R.id.nav_stanze_mostra_altre).isVisible());
        assertFalse(menu(app).findItem(R.id.nav_stanze_trova).isVisible());
        app.tap(R.id.nav_stanze_mostra_altre);
        assertEquals("javascript:AppWebViewJs.apriPageboxGestisciStanze()", app.last());
        // An empty list leaves the existing room items in place.
        app.page.setListaStanze("{lista: []}");
        assertNotNull(menu(app).findItem(100));
    }
}
