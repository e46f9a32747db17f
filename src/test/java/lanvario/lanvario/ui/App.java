/*
 * Drives MainActivity in tests. It builds the activity, finds its WebView and the AppInterface
 * object the page would call, and offers helpers that play the page's callbacks and the user's
 * drawer taps. Each helper idles the main looper after acting, so posted UI work has run before
 * the assertions. loads and last read the URLs recorded by RecordingWebView, which the test class
 * installs as a shadow.
 */
package lanvario.lanvario.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.util.List;

import lanvario.lanvario.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** MainActivity as a user and the site's pages drive it. */
class App {
    /**
     * JSON for user 7, mario, whose profile path /utente/mario is what the drawer header opens.
     */
    static final String USER = "{id: 7, username: 'mario', avatar: {thumb: 'file:///t.png', full: 'file:///f.png'},"
            + " url: '/utente/mario', statoOnline: 1, livello: 5, titolo: 'Gold', sfondo: null, attivato: true}";

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebViewLm webView;
    final WebAppInterface page;

    App(Intent intent) {
        // setup runs the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        webView = activity.findViewById(R.id.lm_web_view);
        // The object the activity registered as the AppInterface JavaScript interface; tests call
        // it as the page would.
        page = (WebAppInterface) shadowOf(webView).getJavascriptInterface("AppInterface");
    }

    App() {
        this(new Intent(Intent.ACTION_MAIN));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<String> loads() {
        return RecordingWebView.loads(webView);
    }

    String last() {
        // The most recent load; this fails with an index error when nothing has been loaded yet.
        return loads().get(loads().size() - 1);
    }

    /** The WebView starts loading a page. */
    void pageStarted(String url) {
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
    }

    /** The page reports a loaded page. */
    void pageLoaded(String path, String title, String back, boolean mobile, int theme) {
        // A null title or back becomes a JSON null rather than a quoted string.
        page.onPageLoaded("{url: 'https://www.lanvario.it" + path + "', titolo: " + (title == null ? "null" : "'" + title + "'")
                + ", vaiIndietro: " + (back == null ? "null" : "'" + back + "'") + ", supportoMobile: " + mobile
                + ", temaBackground: " + theme + "}");
        idle();
    }

    /** The site's home page, loaded for the logged-in user mario. */
    App loggedIn() {
        page.setUtente(USER);
        pageLoaded("/", "Home", null, true, 0);
        return this;
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    void openDrawer() {
        ((DrawerLayout) view(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        idle();
    }

    /** Taps a drawer item, with the drawer open. */
    void tap(int itemId) {
        openDrawer();
        ((NavigationView) view(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** The page opens a window (window.open) that starts loading. */
    android.webkit.WebView openPopup() {
        // The transport goes to onCreateWindow inside a Message, and getWebView then reads back
        // the WebView the client placed in it.
        android.webkit.WebView.WebViewTransport transport = webView.new WebViewTransport();
        android.os.Message message = android.os.Message.obtain(new android.os.Handler(Looper.getMainLooper()), 0, transport);
        shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, message);
        android.webkit.WebView popup = transport.getWebView();
        // Acts as if the popup starts loading the site's app.php page.
        shadowOf(popup).getWebViewClient().onPageStarted(popup, "https://www.lanvario.it/ajax/misc/app.php", null);
        idle();
        return popup;
    }
}
