/*
 * Checks how the activity's screens react to the lifecycle, to page events sent through app.page,
 * to back presses and to toolbar taps. Results are read from views, from the action bar, and from
 * the URLs and scripts RecordingWebView captured. Small helpers read the toolbar's ColorDrawable
 * colour, resolve colour resources, find toolbar action views, and test the DISPLAY_HOME_AS_UP bit
 * that shows the back arrow. Logged-in tests use App().loggedIn(); visitor tests use a plain App.
 */
package lanvario.lanvario.ui;

import static lanvario.lanvario.TestSupport.badge;
import static lanvario.lanvario.TestSupport.context;
import static lanvario.lanvario.TestSupport.installLauncher;
import static lanvario.lanvario.TestSupport.nextStarted;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import lanvario.lanvario.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The screens: launch, the page's events, landing, back key, toolbar, facebox and pagebox. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ScreenJobsTest {
    /**
     * Home URL loaded on a fresh launch. The recreation test uses it to prove the page is restored
     * and not reloaded.
     */
    private static final String HOME = "https://www.lanvario.it/";

    /**
     * Expects the toolbar background to be a plain ColorDrawable. Any other drawable makes the
     * cast fail the test.
     */
    private static int toolbarColor(App app) {
        return ((ColorDrawable) ((Toolbar) app.view(R.id.toolbar)).getBackground()).getColor();
    }

    private static int color(int res) {
        return ContextCompat.getColor(context(), res);
    }

    /**
     * The back arrow is shown exactly when DISPLAY_HOME_AS_UP is set in the display options.
     */
    private static boolean backArrow(App app) {
        return (app.activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    /**
     * A launch from the launcher intent resets the badge count to 0 and locks the drawer closed.
     * Home is the first load and the heartbeat resume script is the last. The app bar shows over a
     * hidden landing, and a runtime permission request is started.
     */
    @Test
    public void launchShowsSplashRequestsHomeClearsBadgeAndAsksStorage() {
        installLauncher();
        App app = new App(context().getPackageManager().getLaunchIntentForPackage("lanvario.lanvario"));
        assertEquals(0, badge());
        // The splash stub id is no longer found in the view tree.
        assertNull(app.view(R.id.splash_layout_stub));
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, ((DrawerLayout) app.view(R.id.drawer_layout)).getDrawerLockMode(Gravity.START));
        assertEquals(HOME, app.loads().get(0));
        assertFalse(RecordingWebView.debugging);
        assertEquals("javascript:AppWebViewJs.heartBeat.resume()", app.last());
        assertEquals(View.VISIBLE, ((View) app.view(R.id.app_bar_main)).getVisibility());
        assertEquals(View.INVISIBLE, ((View) app.view(R.id.landing_sloggato)).getVisibility());
        // Robolectric records a runtime permission request as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                nextStarted(app.activity, "android.content.pm.action.REQUEST_PERMISSIONS").getAction());
    }

    /**
     * Pause followed by stop leaves heartBeat.pause() as the last script. Restart, start and
     * resume leave heartBeat.resume() as the last one.
     */
    @Test
    public void leavingPausesHeartbeatAndReturnResumesIt() {
        App app = new App();
        app.controller.pause().stop();
        assertEquals("javascript:AppWebViewJs.heartBeat.pause()", app.last());
        app.controller.restart().start().resume();
        assertEquals("javascript:AppWebViewJs.heartBeat.resume()", app.last());
    }

    /**
     * recreate builds a new activity with a new WebView. Because the old view had a history entry,
     * the new one comes back from saved state, and its recorded loads never include HOME.
     */
    @Test
    public void recreationRestoresThePageInsteadOfLoadingHome() {
        App app = new App().loggedIn();
        shadowOf(app.webView).pushEntryToHistory("https://www.lanvario.it/novita/");
        app.controller.recreate();
        App.idle();
        WebViewLm restored = app.controller.get().findViewById(R.id.lm_web_view);
        assertNotSame(app.webView, restored);
        assertFalse(RecordingWebView.loads(restored).contains(HOME));
    }

    /**
     * Starting a page shows loading_layout. Once a logged-in page has loaded, its section colour,
     * zoom setting, back arrow and title follow what the page reported.
     */
    @Test
    public void loggedInPageSetsThemeTitleZoomAndOverlay() {
        App app = new App().loggedIn();
        app.pageStarted("https://www.lanvario.it/xbox/");
        assertEquals(View.VISIBLE, ((View) app.view(R.id.loading_layout)).getVisibility());
        app.pageLoaded("/xbox/", "Xbox", null, false, 2);
        assertEquals(View.VISIBLE, ((View) app.view(R.id.lm_webview_swipe_refresh)).getVisibility());
        assertEquals(color(R.color.lmXbox), toolbarColor(app));
        assertTrue(app.webView.getSettings().getBuiltInZoomControls());
        assertFalse(backArrow(app));
        assertNull(app.activity.getSupportActionBar().getTitle());

        // A page with a title and a parent shows that title and the back arrow, turns the toolbar
        // blue and switches built-in zoom off.
        app.pageLoaded("/utente/impostazioni/privacy", "Privacy", "/utente/impostazioni", true, 99);
        assertEquals("Privacy", app.activity.getSupportActionBar().getTitle());
        assertTrue(backArrow(app));
        assertEquals(color(R.color.lmBlu), toolbarColor(app));
        assertFalse(app.webView.getSettings().getBuiltInZoomControls());
        // A payload with only a url must leave the title set by the previous page in place.
        app.page.onPageLoaded("{url: 'https://www.lanvario.it/senza-tema'}");
        assertEquals("Privacy", app.activity.getSupportActionBar().getTitle());
    }

    /**
     * A visitor sees the landing on the root page. The access, registration and password pages
     * keep the app bar and its title instead.
     */
    @Test
    public void visitorsSeeLandingExceptOnLoginRegisterAndPasswordPages() {
        App app = new App();
        app.pageLoaded("/accedi", "Accedi", null, true, 0);
        assertEquals(View.VISIBLE, ((View) app.view(R.id.app_bar_main)).getVisibility());
        assertEquals("Accedi", app.activity.getSupportActionBar().getTitle());
        app.pageLoaded("/", null, null, true, 0);
        assertEquals(View.VISIBLE, ((View) app.view(R.id.landing_sloggato)).getVisibility());
        app.pageStarted("https://www.lanvario.it/iscriviti");
        app.pageLoaded("/iscriviti", "Iscriviti", null, true, 0);
        assertEquals(View.VISIBLE, ((View) app.view(R.id.app_bar_main)).getVisibility());
    }

    /**
     * Landing buttons load their pages directly as URLs, not through the AppWebViewJs.apriUrl
     * script that logged-in navigation uses.
     */
    @Test
    public void landingButtonsOpenTheirPages() {
        App app = new App();
        app.pageLoaded("/", null, null, true, 0);
        ((View) app.view(R.id.button_accedi)).performClick();
        assertEquals("https://www.lanvario.it/accedi", app.last());
        ((View) app.view(R.id.button_psw_dimenticata)).performClick();
        assertEquals("https://www.lanvario.it/ho-dimenticato-password", app.last());
        ((View) app.view(R.id.button_iscriviti)).performClick();
        assertEquals("https://www.lanvario.it/iscriviti", app.last());
    }

    /**
     * Back works in this order: close the drawer, then close the popup, then open the page's back
     * target, then go back in WebView history, and at last ask for a second press.
     */
    @Test
    public void backKeyClosesDrawerThenPopupThenGoesBackThenAsksToPressAgain() {
        App app = new App().loggedIn();
        app.openDrawer();
        app.activity.onBackPressed();
        // An animated close never settles under Robolectric: the drawer is left closing.
        androidx.drawerlayout.widget.DrawerLayout drawer = app.view(R.id.drawer_layout);
        int openState = org.robolectric.util.ReflectionHelpers.getField(app.view(R.id.nav_view).getLayoutParams(), "openState");
        assertEquals(4, openState & 4);
        // The drawer is closed without animation so it does not catch the back presses that
        // follow.
        drawer.closeDrawer(android.view.Gravity.START, false);

        app.openPopup();
        app.activity.onBackPressed();
        assertEquals(0, ((android.view.ViewGroup) app.view(R.id.webview_popup_layout)).getChildCount());

        // A page that reports a back target makes back call apriUrl on that target with false,
        // instead of using WebView history.
        app.pageLoaded("/utente/impostazioni/privacy", "Privacy", "https://www.lanvario.it/utente/impostazioni", true, 0);
        app.activity.onBackPressed();
        assertEquals("javascript:AppWebViewJs.apriUrl('https://www.lanvario.it/utente/impostazioni', false)", app.last());

        app.pageLoaded("/novita/", "Novità", null, true, 0);
        // With no back target, WebView history is used while canGoBack is true. The check is
        // exactly one goBack call.
        shadowOf(app.webView).setCanGoBack(true);
        app.activity.onBackPressed();
        assertEquals(1, shadowOf(app.webView).getGoBackInvocations());

        // With no history left, the first press only shows the "press again" toast.
        shadowOf(app.webView).setCanGoBack(false);
        app.activity.onBackPressed();
        assertEquals("Premi di nuovo indietro per uscire", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A visitor pressing back on an access page returns to the landing. A second press on the
     * landing gives the exit toast.
     */
    @Test
    public void backKeyOfVisitorShowsLanding() {
        App app = new App();
        app.pageLoaded("/accedi", "Accedi", null, true, 0);
        app.activity.onBackPressed();
        App.idle();
        assertEquals(View.VISIBLE, ((View) app.view(R.id.landing_sloggato)).getVisibility());
        app.activity.onBackPressed();
        assertEquals("Premi di nuovo indietro per uscire", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Toolbar items use custom action views. Both the clicks and the badge TextView live on those
     * views, not on the MenuItem.
     */
    private static View action(App app, int itemId) {
        return ((Toolbar) app.view(R.id.toolbar)).getMenu().findItem(itemId).getActionView();
    }

    /**
     * Each icon opens its page through apriUrl with true. Then badge counts are set from the page,
     * and the search icon opens the page's search box script.
     */
    @Test
    public void toolbarIconsOpenTheirPagesAndShowBadges() {
        App app = new App().loggedIn();
        action(app, R.id.nav_notifiche).performClick();
        assertEquals("javascript:AppWebViewJs.apriUrl('https://www.lanvario.it/utente/notifiche', true)", app.last());
        action(app, R.id.nav_messaggi).performClick();
        assertEquals("javascript:AppWebViewJs.apriUrl('https://www.lanvario.it/utente/messaggi', true)", app.last());
        action(app, R.id.nav_amici).performClick();
        assertEquals("javascript:AppWebViewJs.apriUrl('https://www.lanvario.it/utente/amici', true)", app.last());

        // A count shows as badge text and is appended as v=count to the page the icon opens. For
        // example, 2 friends open amici?v=2, and 150 messages show "+99". A count of 0 hides the
        // badge with GONE. An unknown key is ignored without throwing.
        app.page.setContatoreNotifiche("amici", 2);
        TextView friends = action(app, R.id.nav_amici).findViewById(R.id.contatore);
        assertEquals(View.VISIBLE, friends.getVisibility());
        assertEquals("2", friends.getText().toString());
        action(app, R.id.nav_amici).performClick();
        assertEquals("javascript:AppWebViewJs.apriUrl('https://www.lanvario.it/utente/amici?v=2', true)", app.last());
        app.page.setContatoreNotifiche("messaggi", 150);
        assertEquals("+99", ((TextView) action(app, R.id.nav_messaggi).findViewById(R.id.contatore)).getText().toString());
        app.page.setContatoreNotifiche("amici", 0);
        assertEquals(View.GONE, friends.getVisibility());
        app.page.setContatoreNotifiche("sconosciuta", 5);

        action(app, R.id.cerca_qualcosa).performClick();
        assertEquals("javascript:AppWebViewJs.apriFboxCercaQualcosa()", app.last());
    }

    /**
     * While a facebox is open, its title and the back arrow are shown. A pagebox turns the toolbar
     * black and shows the arrow. Closing either one restores no title, no arrow and the blue
     * toolbar.
     */
    @Test
    public void faceboxAndPageboxSetTitleArrowAndBlackToolbar() {
        App app = new App().loggedIn();
        app.page.triggerFaceboxLoad("Cerca");
        assertEquals("Cerca", app.activity.getSupportActionBar().getTitle());
        assertTrue(backArrow(app));
        app.page.triggerFaceboxClose();
        assertNull(app.activity.getSupportActionBar().getTitle());
        assertFalse(backArrow(app));

        app.page.triggerPageboxOpen(true);
        assertEquals(color(R.color.lmNero), toolbarColor(app));
        assertTrue(backArrow(app));
        app.page.triggerPageboxClose();
        assertEquals(color(R.color.lmBlu), toolbarColor(app));
        assertFalse(backArrow(app));
    }

    /**
     * canChildScrollUp returning true blocks the pull gesture. Pulling is blocked until the page
     * enables it, and then works only at the top. The check at 40 px shows it is blocked again
     * once scrolled.
     */
    @Test
    public void pullToRefreshOnlyWhenEnabledAndAtTheTop() {
        App app = new App().loggedIn();
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipe = app.view(R.id.lm_webview_swipe_refresh);
        assertTrue(swipe.canChildScrollUp());
        app.page.setSwiperRefreshAbilitato(true);
        assertFalse(swipe.canChildScrollUp());
        app.webView.scrollTo(0, 40);
        assertTrue(swipe.canChildScrollUp());
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener)
                org.robolectric.util.ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        assertEquals("javascript:AppWebViewJs.refresh()", app.last());
    }

    /**
     * The page can ask for the app's version and the drawer's state. triggerAppDaAggiornare shows
     * a dialog whose title is read from the appcompat alertTitle view.
     */
    @Test
    public void updateDialogAndPageAnswers() {
        App app = new App().loggedIn();
        assertEquals(195, app.page.getVersioneApp());
        assertFalse(app.page.isDrawerOpen());
        app.openDrawer();
        assertTrue(app.page.isDrawerOpen());
        app.page.triggerAppDaAggiornare();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Aggiornamento necessario",
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    /**
     * -2 is the platform's ERROR_HOST_LOOKUP code. While a network is active the error shows no
     * toast. Once the active network is set to null, the same error shows the offline toast.
     */
    @Test
    public void unreachableHostWhileOfflineShowsConnectionError() {
        App app = new App();
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) context().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(app.webView).getWebViewClient().onReceivedError(app.webView, -2, "host", HOME);
        assertNull(ShadowToast.getLatestToast());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(app.webView).getWebViewClient().onReceivedError(app.webView, -2, "host", HOME);
        assertEquals("Connessione a Internet assente", ShadowToast.getTextOfLatestToast());
    }
}
