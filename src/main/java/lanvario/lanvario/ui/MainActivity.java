/*
 * Hosts the app's single screen: a web view showing the site, wrapped in native chrome made of a
 * splash, a logged-out landing layout, a toolbar with badge icons and a navigation drawer. Web
 * view callbacks such as onPageStarted, onPageLoaded and showSession drive a small state machine
 * kept in state (0 splash, 1 logged-in web view, 2 logged-out landing) and in overlayState, which
 * picks the page, loading or popup layer. Navigation uses either a full loadUrl or, once a page
 * has loaded, page script run through javascript: URLs. Links the web view should not show go to
 * the browser, get resolved through a redirect request, or are downloaded as images. Theme colour,
 * dark mode and navigation depth are shared fields that several callers change and that listeners
 * apply to the toolbar, badges and drawer.
 */
package lanvario.lanvario.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import app.api.ApiClient;
import app.club.Club;
import app.user.JsonProfiledUser;
import app.user.ProfileData;
import app.user.ProfiledUser;
import app.user.User;
import app.util.AppUtils;
import app.util.Links;
import app.util.Links.JsCommand;
import app.util.Links.Route;
import app.util.UserSession;

import lanvario.lanvario.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Request code passed with the storage permission request made at startup.
     */
    private static final int PERMISSION_EXT_STORAGE_REQUEST_CODE = 100;

    /**
     * splashView, loggedOutLayout and appBarContainer are the three top-level screens, and
     * currentView always points at the one shown for the current state, so setState knows which
     * view to slide out.
     */
    private View splashView;
    private RelativeLayout loggedOutLayout;
    private FrameLayout rootFrame;
    private FrameLayout appBarContainer;
    private FrameLayout contentFrame;
    private View currentView;
    /**
     * 0 = splash while the first page loads, 1 = logged-in web view under the app bar, 2 =
     * logged-out landing layout; saved and restored through onSaveInstanceState.
     */
    private int state;

    /**
     * Off-screen holder for the bitmap snapshot used by the dark mode circular reveal;
     * applyDarkMode attaches it to rootFrame only while animating.
     */
    private ImageView revealImage;
    private DrawerMenuController menuController;

    private ActionBar actionBar;
    private ActionBarDrawerToggle drawerToggle;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private WebViewLm webView;
    private SwipeRefreshLayout swipeRefresh;
    private RelativeLayout loadingLayout;
    private ProgressBar loadingProgressBar;
    private RelativeLayout popupLayout;
    private WebView popupWebView;
    /**
     * Layer shown inside the content area: swipeRefresh (overlay 1), loadingLayout (overlays 2 and
     * 4) or popupLayout (overlay 3); overlayState holds the matching number.
     */
    private View currentOverlay;
    private int overlayState;
    private Menu optionsMenu;

    /**
     * Toast from the first back press; confirmExit finishes the activity if it is still on screen
     * at the second press.
     */
    private Toast exitToast;
    /**
     * Callbacks that receive a colour resource id each time applyThemeColor runs; onCreate adds
     * the toolbar one and setupBadgeAction adds one per badge icon.
     */
    private List<ThemeColorListener> themeListeners = new ArrayList<>();
    /**
     * Colour requested by the last loaded page; applyThemeColor overrides it with the black theme
     * or the dark mode colour when those are active.
     */
    private int themeColor = BackgroundTheme.LANVARIO.colorRes;
    private List<DarkModeListener> darkModeListeners = new ArrayList<>();
    private boolean darkMode = false;
    /**
     * Logged-in user shown in the drawer; null means logged out, which changes back handling,
     * isSubPage and the navigation depth set on page load.
     */
    private ProfiledUser session = null;
    /**
     * Null from onPageStarted until onPageLoaded; the async navigation paths require it to be
     * non-null, because they need page script to be ready.
     */
    private PageData currentPage = null;
    /**
     * Guards bindLandingButtons so the landing listeners are set only once.
     */
    private boolean landingButtonsBound = false;
    /**
     * Set when the toolbar up arrow has been wired to onBackPressed at depth 1, so the listener is
     * not set again on deeper levels.
     */
    private boolean backHandlerSet = false;
    /**
     * Set by the page through setRefreshable; pull-to-refresh is allowed only while this is true.
     */
    private boolean refreshable = false;
    /**
     * Titles keyed by their source ("pagina", "facebox"); the shown title is the last entry in
     * insertion order. Example: put pagina "A", put facebox "B" shows B; removing facebox shows A
     * again.
     */
    private Map<String, String> titleStack = new LinkedHashMap<>();
    /**
     * Count of nested layers (facebox, back-target or logged-out page, black theme); 0 shows the
     * drawer icon, 1 or more shows an up arrow and locks the drawer.
     */
    private int navDepth = 0;
    /**
     * When true, applyThemeColor uses the black theme colour ahead of dark mode and the page
     * colour.
     */
    private boolean blackTheme = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asked for first, since downloadImage writes into the public Pictures directory.
        AppUtils.requestStoragePermission(this, PERMISSION_EXT_STORAGE_REQUEST_CODE);
        // Clears the launcher icon badge count each time the activity is created.
        me.leolin.shortcutbadger.ShortcutBadger.removeCount(getApplicationContext());
        AppUtils.logDebug("main/badge", "Reset contatore");

        setContentView(R.layout.activity_main);
        rootFrame = (FrameLayout)findViewById(R.id.frame_layout);
        ViewStub splashViewStub = (ViewStub)findViewById(R.id.splash_layout_stub);
        // Debug builds inflate a different splash that also shows a text label.
        if (AppUtils.isDebug()) {
            splashViewStub.setLayoutResource(R.layout.splash_layout_debug);
            splashView = splashViewStub.inflate();
            TextView debugText = (TextView)findViewById(R.id.textViewDebug);
            debugText.setText("1.3.5");
        } else {
            splashViewStub.setLayoutResource(R.layout.splash_layout);
            splashView = splashViewStub.inflate();
        }
        appBarContainer = (FrameLayout)findViewById(R.id.app_bar_main);
        loggedOutLayout = (RelativeLayout)findViewById(R.id.landing_sloggato);
        // Splash state: the first setState(1) from here only brings the app bar to the front,
        // without the slide animation.
        state = 0;
        currentView = splashView;

        // Created detached and hidden; applyDarkMode adds it to rootFrame and removes it again as
        // needed.
        revealImage = new ImageView(this);
        revealImage.setVisibility(View.GONE);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        contentFrame = (FrameLayout)findViewById(R.id.content_main);
        swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.lm_webview_swipe_refresh);
        webView = (WebViewLm)findViewById(R.id.lm_web_view);
        loadingLayout = (RelativeLayout)findViewById(R.id.loading_layout);
        loadingProgressBar = (ProgressBar)findViewById(R.id.loading_progress_bar);
        popupLayout = (RelativeLayout)findViewById(R.id.webview_popup_layout);
        // The page layer starts visible, so showOverlay can hide swipeRefresh when it first
        // switches to loading.
        overlayState = 1;
        currentOverlay = swipeRefresh;

        // Stile barra in alto
        themeListeners.add((int colorRes) -> {
            toolbar.setBackgroundColor(ContextCompat.getColor(MainActivity.this.getApplicationContext(), colorRes));
            getWindow().setBackgroundDrawableResource(colorRes);
        });

        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        // The title stays hidden until updateTitle puts a title on the stack.
        actionBar.setDisplayShowTitleEnabled(false);
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        navigationView = (NavigationView)findViewById(R.id.nav_view);

        menuController = new DrawerMenuController(this, drawerLayout, navigationView);
        // Drawer stays locked at startup; setNavigationDepth unlocks it when depth returns to 0.
        menuController.lockDrawer();

        // Swipe-to-refresh
        webView.setupWebView(this);
        // Returning true tells the layout the child can still scroll up, which blocks the pull
        // gesture; so refresh works only at depth 0, on refreshable pages, and when the page is
        // scrolled to the top.
        swipeRefresh.setOnChildScrollUpCallback((parent, child) -> {
            return navDepth > 0 || !refreshable || webView.getScrollY() > 0;
        });
        // The reload is done by page script; the spinner is stopped right away rather than waiting
        // for the script.
        swipeRefresh.setOnRefreshListener(() -> {
            evaluateAction(JsCommand.REFRESH);
            swipeRefresh.setRefreshing(false);
        });

        // An intent carrying a URL or shared text wins; otherwise a fresh start loads home, and a
        // recreated activity restores web view history only if it was in the logged-in state.
        if (!handleIntent(getIntent())) {
            if (savedInstanceState == null) {
                openAction(Route.HOME, false);
            } else if (savedInstanceState.containsKey("statoActivityMain")) {
                if (savedInstanceState.getInt("statoActivityMain") == 1) {
                    webView.restoreState(savedInstanceState);
                }
            }
        }

        // Calls UserSession.getInstance on a worker thread and discards the result, so any
        // first-time setup it does runs off the UI thread.
        new Thread(() -> {
            UserSession.getInstance(getApplicationContext());
        }).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept for setBadgeCount and setNavigationDepth; setBadgeCount has no null check, so it
        // needs this method to have run first.
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        setupBadgeAction(R.id.nav_notifiche, R.drawable.ic_lm_notifiche, Route.NOTIFICHE, null);
        setupBadgeAction(R.id.nav_messaggi, R.drawable.ic_lm_messaggi, Route.MESSAGGI, null);
        // The friends icon opens received requests instead of the friends list while its badge is
        // visible.
        setupBadgeAction(R.id.nav_amici, R.drawable.ic_lm_amici, Route.AMICI, Route.AMICI_RICHIESTE_RICEVUTE);

        MenuItem searchItem = optionsMenu.findItem(R.id.cerca_qualcosa);
        View searchView = searchItem.getActionView();
        ImageView iconView = (ImageView)searchView.findViewById(R.id.icona);
        iconView.setImageResource(R.drawable.ic_lm_cerca);
        // The search item uses a custom action view, so the click listener goes on that view and
        // runs the page's search command.
        searchView.setOnClickListener((View v) -> {
            evaluateAction(JsCommand.FACEBOX_CERCA_QUALCOSA);
        });

        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Selections arriving while the drawer is closed are ignored.
        if (menuController.isDrawerOpen()) {
            menuController.handleNavigationItem(menuItem);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (menuController.isDrawerOpen()) {
            menuController.closeDrawer();
            return;
        }
        if (session == null) {
            if (state != 2) {
                setState(2);
                return;
            }
        } else {
            if (state == 1) {
                if (hasPopup()) {
                    closePopup();
                    return;
                } else if (currentPage != null && currentPage.backTarget != null && navDepth == 1) {
                    // inHistory is false, so going to the back target does not add a new history
                    // entry.
                    openUrlWithOptions(currentPage.backTarget, true, false);
                    return;
                } else if (webView.canGoBack()) {
                    webView.goBack();
                    return;
                }
            }
        }
        confirmExit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tells the page to restart its heartbeat; runs on every resume, including the first after
        // onCreate.
        evaluateAction(JsCommand.HEART_BEAT_RESUME);
        AppUtils.logDebug("main/onResume", "HeartBeat -> attiva");
    }

    @Override
    protected void onStop() {
        // Writes cookies to storage before the app goes to the background, then pauses the page
        // heartbeat.
        CookieManager.getInstance().flush();
        evaluateAction(JsCommand.HEART_BEAT_PAUSE);
        AppUtils.logDebug("main/onStop", "HeartBeat -> pausa");
        super.onStop();
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int responseCode,
                                    final Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        // Passed on so the web view can complete any activity request it started itself.
        webView.onActivityResult(requestCode, responseCode, intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same key onCreate checks to decide whether to restore web view state.
        outState.putInt("statoActivityMain", state);
        webView.saveState(outState);
    }

    public void showConnectionError() {
        Toast.makeText(this, R.string.connessione_mancante, Toast.LENGTH_LONG).show();
    }

    /**
     * A null title removes that source and falls back to the newest remaining title, hiding the
     * title when none is left; a non-null title replaces or adds that source and is shown.
     */
    private void updateTitle(String type, String title) {
        if (title == null) {
            titleStack.remove(type);
            if (titleStack.isEmpty()) {
                actionBar.setTitle(null);
                actionBar.setDisplayShowTitleEnabled(false);
                return;
            } else {
                // Copying to a list is how the last entry of the LinkedHashMap is read. A key that
                // already existed keeps its place, so re-putting "pagina" does not put it above
                // "facebox".
                List<Map.Entry<String,String>> arr = new ArrayList<>(titleStack.entrySet());
                actionBar.setTitle(arr.get(arr.size() - 1).getValue());
            }
        } else {
            titleStack.put(type, title);
            actionBar.setTitle(title);
        }
        // Reached after a put, or after a removal that leaves other titles.
        actionBar.setDisplayShowTitleEnabled(true);
    }

    /**
     * Called from onPageStarted, so every new page starts with no title.
     */
    private void resetTitle() {
        titleStack.clear();
        actionBar.setTitle(null);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    /**
     * Switching to the same state does nothing, and 0 returns without change, so the splash can
     * never be shown again once it is left.
     */
    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        AppUtils.logDebug("main/stato", "Nuovo stato: " + newState);
        View targetView = null;
        switch (newState) {
            // In caricamento
            case 0:
                return;
            // Logged-in
            case 1:
                // Coming from the splash, the app bar is simply brought forward; coming from the
                // landing, the landing slides out left and the app bar slides in from the right.
                if (state == 0) {
                    appBarContainer.bringToFront();
                } else {
                    slideView(currentView, 4);
                    slideView(appBarContainer, 1);
                }
                targetView = appBarContainer;
                webView.requestFocus();
                break;
            // Logged-out
            case 2:
                targetView = loggedOutLayout;
                // Landing buttons are bound the first time the logged-out state is entered.
                bindLandingButtons();
                slideView(currentView, 3);
                slideView(loggedOutLayout, 2);
                break;
            default: return;
        }
        // Stored so the next transition slides out the right view.
        currentView = targetView;
        state = newState;
    }

    // 1: pagina, 2: caricamento, 3: popup, 4: caricamento popup
    private void showOverlay(int state) {
        View oldOverlay = currentOverlay;
        switch (state) {
            case 1:
                currentOverlay = swipeRefresh;
                break;
            case 2:
                currentOverlay = loadingLayout;
                break;
            case 3:
                currentOverlay = popupLayout;
                break;
            case 4:
                currentOverlay = loadingLayout;
                break;
            default:
                return;
        }
        // Set before the visibility changes; createPopup's onPageFinished reads it to tell whether
        // the popup is still loading.
        overlayState = state;
        if (oldOverlay != null) {
            if (oldOverlay == loadingLayout) {
                // Conserva i bounds dopo setVisibility(VISIBLE)
                oldOverlay.setVisibility(View.INVISIBLE);
            } else {
                oldOverlay.setVisibility(View.GONE);
            }
        }
        currentOverlay.setVisibility(View.VISIBLE);
    }

    private void bindLandingButtons() {
        if (landingButtonsBound) {
            return;
        }
        loggedOutLayout.findViewById(R.id.button_accedi).setOnClickListener((View v) -> {
            // Landing buttons load their pages with a full load, as no page may be loaded yet for
            // the async script path.
            openAction(Route.ACCEDI, false);
        });
        loggedOutLayout.findViewById(R.id.button_psw_dimenticata).setOnClickListener((View v) -> {
            openAction(Route.PSW_DIMENTICATA, false);
        });
        loggedOutLayout.findViewById(R.id.button_iscriviti).setOnClickListener((View v) -> {
            openAction(Route.ISCRIVITI, false);
        });
        landingButtonsBound = true;
    }

    // 1, 2: entrata da destra / sinistra; 3, 4: uscita verso destra / sinistra
    private void slideView(final View view, int direction) {
        TranslateAnimation anim;
        switch (direction) {
            case 2:
                anim = new TranslateAnimation(-menuController.getDrawerWidth(), 0, 0, 0);
                break;
            case 1:
                anim = new TranslateAnimation(menuController.getDrawerWidth(), 0, 0, 0);
                break;
            case 3:
                anim = new TranslateAnimation(0, menuController.getDrawerWidth(), 0, 0);
                break;
            case 4:
                anim = new TranslateAnimation(0, -menuController.getDrawerWidth(), 0, 0);
                break;
            default:
                return;
        }
        anim.setDuration(250);
        anim.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Entering views are made visible and brought to the front at start, so they slide
                // over the outgoing view.
                view.setVisibility(View.VISIBLE);
                if (direction == 2 || direction == 1) {
                    view.bringToFront();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (direction == 1 || direction == 2) {
                    // Entering views get a layout pass sized to the drawer's width and height;
                    // outgoing views are hidden with INVISIBLE, which keeps their size.
                    view.layout(0, 0, menuController.getDrawerWidth(), menuController.getDrawerHeight());
                } else {
                    view.setVisibility(View.INVISIBLE);
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        view.startAnimation(anim);
    }

    private void hideKeyboard() {
        // Nothing to do when no view has focus; the window token of the focused view is what the
        // input manager needs.
        View v = getCurrentFocus();
        if (v == null) return;
        InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mgr != null) mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private boolean hasPopup() {
        // popupWebView is set only when the popup's first page starts loading, so a popup that
        // never loaded counts as absent.
        return popupWebView != null;
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void createPopup(final boolean checkDomains, final Message resultMsg) {
        final WebView newWebView = new WebView(this);
        newWebView.getSettings().setJavaScriptEnabled(true);
        newWebView.setVerticalScrollBarEnabled(true);
        newWebView.getSettings().setUserAgentString("Linux / Firefox 54: Mozilla/5.0 (X11; Fedora; Linux x86_64; rv:54.0) Gecko/20100101 Firefox/54.0");
        WebView.setWebContentsDebuggingEnabled(AppUtils.isDebug());
        newWebView.setWebViewClient(new WebViewClient() {

            // Returning false keeps the load inside the popup; with checkDomains only the app
            // endpoint path on the site domain and the two listed external domains stay there. Any
            // other URL, or every URL when checkDomains is false, closes the popup and opens in
            // the main web view or externally.
            private boolean handleUrl(final Uri uri) {
                if (checkDomains) {
                    try {
                        URL link = new URL(uri.toString());
                        String domain = link.getHost(), path = link.getPath();
                        if (AppUtils.isSameOrSubdomain(domain, "lanvario.it") && path.equals("/ajax/misc/app.php")) {
                            return false;
                        }
                        if (AppUtils.isSameOrSubdomain(domain, "twitter.com") || AppUtils.isSameOrSubdomain(domain, "facebook.com")) {
                            return false;
                        }
                    } catch (MalformedURLException exc) {}
                }
                closePopup();
                if (isWebViewUri(uri)) {
                    MainActivity.this.openUrl(uri.toString(), true);
                } else {
                    openExternalUri(uri, true);
                }
                return true;
            }

            @Override
            @TargetApi(24)
            public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                return handleUrl(request.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                return handleUrl(Uri.parse(url));
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The first page start attaches this view to popupLayout; later page starts in the
                // same popup skip this.
                if (popupWebView != newWebView) {
                    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    popupLayout.removeAllViews();
                    popupLayout.addView(newWebView, p);
                    popupWebView = newWebView;
                }
                Log.d("main/popup", url);
                // Overlay 4 shows the loading layer while the popup page loads.
                showOverlay(4);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Switches to the popup only if still loading; if closePopup already set overlay
                // 1, the popup is not shown again.
                if (overlayState == 4) {
                    showOverlay(3);
                    actionBar.hide();
                }
            }
        });

        newWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                // Called when the popup page closes its own window; tears the popup down the same
                // way as back.
                super.onCloseWindow(window);
                closePopup();
            }
        });

        final WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();
    }

    private void closePopup() {
        // Order matters: views are removed and the page layer shown before popupWebView is
        // cleared, so hasPopup is false only after the UI is restored.
        popupLayout.removeAllViews();
        showOverlay(1);
        actionBar.show();
        popupWebView = null;
    }

    /**
     * Creates drawerToggle, which setNavigationDepth uses, so this has to run before the
     * navigation depth first changes.
     */
    protected void setupDrawer(final DrawerLayout drawer) {
        drawerToggle = new ActionBarDrawerToggle(
                this,
                drawer,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                // Opening the drawer notifies the page and hides any open keyboard; closing does
                // nothing.
                evaluateAction(JsCommand.TRIGGER_DRAWER_APERTO);
                hideKeyboard();
            }

            @Override
            public void onDrawerClosed(View drawerView) {}
        };
        drawer.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    /**
     * Returns true when it started loading something, so onCreate skips its own default load.
     * Shared plain text is turned into a link through Route.publicLinkUrl and returns early,
     * without the notification step.
     */
    private boolean handleIntent(Intent i) {
        String action = i.getAction();
        String type = i.getType();
        if (Intent.ACTION_SEND.equals(action) && "text/plain".equals(type)) {
            String url = i.getStringExtra(Intent.EXTRA_TEXT);
            if (url != null) {
                openUrl(Route.publicLinkUrl(url), false);
                return true;
            }
        }
        Uri uri = i.getData();
        if (uri == null) {
            return false;
        }
        // Site links open in the web view; any other URI first loads home so the app has a page
        // behind it, then opens externally.
        if (isWebViewUri(uri)) {
            openUrl(uri.toString(), false);
        } else {
            openAction(Route.HOME, false);
            openExternalUri(uri, true);
        }
        Bundle extras = i.getExtras();
        // Intents from notifications may carry an id; positive ids are marked read through
        // ApiClient when a UserSession is available.
        if (extras != null && extras.containsKey("leggiNotificaId")) {
            int notificaId = extras.getInt("leggiNotificaId");
            if (notificaId > 0) {
                UserSession session = UserSession.getInstance(this);
                if (session != null) {
                    ApiClient.markNotificationRead(session, notificaId);
                }
            }
        }
        return true;
    }

    /**
     * Clicks go to action, or to altAction while the badge is visible. The badge background stroke
     * is 3 px in the current theme colour, and a theme listener keeps it in step with later colour
     * changes.
     */
    private void setupBadgeAction(int itemId, int iconResource, final Route action, final Route altAction) {
        MenuItem item = optionsMenu.findItem(itemId);
        View icon = item.getActionView();
        final TextView badge = (TextView)icon.findViewById(R.id.contatore);
        ImageView iconImg = (ImageView)icon.findViewById(R.id.icona);
        final GradientDrawable badgeDrawable = (GradientDrawable)badge.getBackground();
        badgeDrawable.setStroke(3, ContextCompat.getColor(this, themeColor));
        themeListeners.add((int colorRes) -> {
            badgeDrawable.setStroke(3, ContextCompat.getColor(MainActivity.this.getApplicationContext(), colorRes));
        });
        iconImg.setImageResource(iconResource);
        icon.setOnClickListener((View v) -> {
            if (altAction != null && badge.getVisibility() == View.VISIBLE) {
                openAction(altAction, true);
            } else {
                openAction(action, true);
            }
        });
    }

    /**
     * Counts above 99 show "+99" (150 shows "+99", 42 shows "42"); zero or negative hides the
     * badge.
     */
    protected void setBadgeCount(int itemId, int count) {
        View icon = optionsMenu.findItem(itemId).getActionView();
        TextView badge = (TextView)icon.findViewById(R.id.contatore);
        if (count > 0) {
            badge.setText(count > 99 ? "+99" : String.valueOf(count));
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    private void confirmExit() {
        // A second back press while the first toast's view is still attached to a window exits;
        // otherwise a new toast is shown.
        if (exitToast != null && exitToast.getView().getWindowToken() != null) {
            finish();
        } else {
            exitToast = Toast.makeText(this, R.string.premi_indietro_per_uscire, Toast.LENGTH_SHORT);
            exitToast.show();
        }
    }

    /**
     * True only when logged out and the path is not one of the three auth routes; onPageLoaded
     * then shows the landing, while logged-out auth pages and all logged-in pages show the web
     * view.
     */
    private boolean isSubPage(Uri url) {
        if (session != null) {
            return false;
        }
        String path = url.getPath();
        if (path == null) {
            return false;
        }
        return !path.equals(Route.ACCEDI.path) && !path.equals(Route.ISCRIVITI.path) && !path.equals(Route.PSW_DIMENTICATA.path);
    }

    /**
     * Requests the URL without following redirects and opens the target from the Location header,
     * or the original URL when there is none.
     */
    private void openRoggan(final URL url) {
        com.loopj.android.http.AsyncHttpClient req = new com.loopj.android.http.AsyncHttpClient();
        req.setEnableRedirects(false);
        req.setLoggingEnabled(false);
        req.get(url.toString(), new com.loopj.android.http.AsyncHttpResponseHandler() {
            private void handleResponse(final URL requestUrl, final cz.msebera.android.httpclient.Header[] headers) {
                Uri finalUrl = null;
                try {
                    // Location is resolved against the site base, so a relative value such as "/x"
                    // becomes an absolute URL on the site.
                    URL baseUrl = new URL(Links.toAbsoluteUrl(""));
                    URL redirectUrl = null;
                    if (headers != null) {
                        for (cz.msebera.android.httpclient.Header h : headers) {
                            if (h.getName().equals("Location")) {
                                redirectUrl = new URL(baseUrl, h.getValue());
                                break;
                            }
                        }
                    }
                    finalUrl = Uri.parse(redirectUrl == null ? requestUrl.toString() : redirectUrl.toString());
                    final Uri openUrl = finalUrl;
                    // Navigation is posted to the UI thread, since it touches the web view and
                    // starts activities.
                    runOnUiThread(() -> {
                        if (isWebViewUri(openUrl)) {
                            MainActivity.this.openUrl(openUrl.toString(), true);
                        } else {
                            // canHandleRoggan is false here, so a redirect that lands on another
                            // such path goes to the browser and is not requested again.
                            openExternalUri(openUrl, false);
                        }
                    });
                } catch (MalformedURLException exc) {
                    AppUtils.logException("main/rispostaRoggan", exc);
                }
            }

            // Both callbacks share handleResponse, so the Location header is read whichever
            // callback the response reaches.
            @Override
            public void onSuccess(final int statusCode, final cz.msebera.android.httpclient.Header[] headers, final byte[] responseBody) {
                handleResponse(url, headers);
            }

            @Override
            public void onFailure(final int statusCode, final cz.msebera.android.httpclient.Header[] headers, final byte[] responseBody, final Throwable error) {
                handleResponse(url, headers);
            }
        });
    }

    /**
     * Dato un URL reperito nelle pagine html di lanvario.it, decide se possa essere aperto
     * direttamente nella webview.
     */
    protected boolean isWebViewUri(Uri uri) {
        // Returns true only for the site domain or its subdomains, when the path starts with none
        // of Links.skippedPaths and ends with none of "." plus an entry of Links.fileExtensions;
        // other hosts and malformed URLs give false.
        try {
            URL url = new URL(uri.toString());
            AppUtils.logDebug("main/uriGestitoDaWebView", uri.toString());
            if (AppUtils.isSameOrSubdomain(url.getHost(), "lanvario.it")) {
                String path = url.getPath();
                for (String skipped: Links.skippedPaths) {
                    if (path.startsWith(skipped)) {
                        return false;
                    }
                }
                for (String filePattern: Links.fileExtensions) {
                    if (path.endsWith("." + filePattern)) {
                        return false;
                    }
                }
                return true;
            }
        } catch (MalformedURLException exc) {}
        return false;
    }

    /**
     * Runs the command's script in the main web view through a javascript: URL; no result comes
     * back.
     */
    protected void evaluateAction(JsCommand action) {
        webView.loadUrl("javascript:" + action.script);
    }

    protected void evaluateScript(String script) {
        webView.loadUrl("javascript:" + script);
    }

    /**
     * Site links to /img.php are downloaded when possible, and /roggan.php or /ad.php are resolved
     * through openRoggan when allowed; other site links go to a browser chosen through the browser
     * selector intent. Non-site or malformed URIs go to a plain ACTION_VIEW.
     */
    protected void openExternalUri(Uri uri, boolean canHandleRoggan) {
        AppUtils.logDebug("main/apriUriNonGestitoDaWebView", uri.toString());
        try {
            URL url = new URL(uri.toString());
            String domain = url.getHost();
            if (AppUtils.isSameOrSubdomain(domain, "lanvario.it")) {
                String path = url.getPath();
                if (path.startsWith("/img.php")
                        && downloadImage(url)) {
                    return;
                } else  if (canHandleRoggan
                        && (path.startsWith("/roggan.php") || path.startsWith("/ad.php"))) {
                    openRoggan(url);
                    return;
                }
                Intent intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER);
                intent.setData(uri);
                startActivity(intent);
                return;
            }
        } catch (MalformedURLException exc) {}
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Returns false at once if there is no session or the Pictures subdirectory cannot be created,
     * letting the caller open the link in the browser; true means a background download has
     * started.
     */
    private boolean downloadImage(final URL url) {
        final UserSession session = UserSession.getInstance(this);
        if (session == null) {
            return false;
        }
        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Lanvario");
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                return false;
            }
        }
        Toast.makeText(getApplicationContext(), R.string.download_immagine_in_corso, Toast.LENGTH_SHORT).show();

        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setDoInput(true);
                connection.setConnectTimeout(4000);
                // Usa lo stesso cookie dell'app
                String cookie = "ld_uslg=" + URLEncoder.encode(session.getAccessToken(), "UTF-8");
                connection.setRequestProperty("Cookie", cookie);
                connection.connect();
                ImageDownloader.DownloadedImage downloaded = ImageDownloader.download(connection);
                if (downloaded == null) {
                    // ImageDownloader returning null ends the thread with no message to the user.
                    return;
                }
                // The server-given name is used when present, else a random UUID with .jpg.
                String imageFileName = downloaded.fileName == null ? UUID.randomUUID().toString() + ".jpg" : downloaded.fileName;
                File image = new File(directory.getPath(), imageFileName);
                // A name that resolves outside the directory, for example one containing "../", is
                // replaced with a random one.
                if (!isInsideDirectory(directory, image)) {
                    image = new File(directory.getPath(), UUID.randomUUID().toString() + ".jpg");
                }
                // An existing file with the same name is not overwritten, but it is still opened
                // below.
                if (!image.exists()) {
                    FileOutputStream fos = new FileOutputStream(image);
                    downloaded.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                }
                // The authority string has to match the FileProvider declared for the app, or
                // getUriForFile throws and the error is logged.
                Uri pictureUri = FileProvider.getUriForFile(getApplicationContext(), "lanvario.lanvario.provider", image);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(pictureUri, "image/*");
                startActivity(intent);
            } catch (Exception exc) {
                AppUtils.logException("main/scaricaImmagine", exc);
            }
        }).start();
        return true;
    }

    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        // The trailing separator stops a sibling prefix from passing: with base ".../Lanvario/", a
        // file in ".../LanvarioX" does not match.
        String base = directory.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Adds the page to history; openPage is the variant that can skip it.
     */
    protected void openAction(Route action, boolean async) {
        openPage(action, async, true);
    }

    protected void openPage(Route action, boolean async, boolean inHistory) {
        // Async navigation needs a loaded page because it runs page script; otherwise, or when
        // async is false, the web view does a full load.
        if (async && currentPage != null) {
            AppUtils.logDebug("main/apriUrlWebView", action.toString() + " (async)");
            evaluateScript(JsCommand.openUrl(action.toUrl(), inHistory));
        } else {
            AppUtils.logDebug("main/apriUrlWebView", action.toUrl() + " (sync)");
            webView.loadUrl(action.toUrl());
        }
    }

    /**
     * Each facebox open adds one depth level and pushes its title above the page title.
     */
    protected void openFacebox(String title) {
        setNavigationDepth(true);
        updateTitle("facebox", title);
    }

    /**
     * Decrements stop at 0. UI changes happen only on reaching exactly 1 or 0, so levels 2 and
     * above keep the depth-1 look. Example: two opens give 1 (up arrow) then 2 (no change); two
     * closes give 1 (set again, listener kept) then 0 (drawer back).
     */
    private void setNavigationDepth(boolean added) {
        if (added) {
            navDepth++;
        } else if (navDepth != 0) {
            navDepth--;
        }
        if (navDepth == 1) {
            menuController.lockDrawer();
            if (optionsMenu != null) {
                optionsMenu.setGroupVisible(R.id.toolbar_menu_gruppo_notifiche, false);
            }
            // drawerToggle must already exist through setupDrawer at this point.
            drawerToggle.setDrawerIndicatorEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (!backHandlerSet) {
                drawerToggle.setToolbarNavigationClickListener((View view) -> {
                    onBackPressed();
                });
                backHandlerSet = true;
            }
        } else if (navDepth == 0) {
            menuController.unlockDrawer();
            if (optionsMenu != null) {
                optionsMenu.setGroupVisible(R.id.toolbar_menu_gruppo_notifiche, true);
            }
            actionBar.setDisplayHomeAsUpEnabled(false);
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerToggle.setToolbarNavigationClickListener(null);
            backHandlerSet = false;
        }
    }

    protected void closeFacebox() {
        // Title removed before the depth drops, so the page title shows again when returning to
        // depth 1 or 0.
        updateTitle("facebox", null);
        setNavigationDepth(false);
    }

    protected void onPageStarted(String url) {
        AppUtils.logDebug("main/webViewPageStarted", url);
        // While the splash is up, page starts are ignored, so the first load stays behind the
        // splash until onPageLoaded.
        if (state == 0) {
            return;
        }
        currentPage = null;
        hideKeyboard();
        resetTitle();
        // Depth is zeroed directly, with no drawer or toolbar update; onPageLoaded then sets the
        // depth for the new page.
        navDepth = 0;
        // A load started from the landing switches to the web view state so the loading layer is
        // visible.
        if (state == 2) {
            setState(1);
        }
        showOverlay(2);
    }

    protected void onPageLoaded(PageData page) {
        Uri url = Uri.parse(page.url);

        AppUtils.logDebug("main/webViewPageFinished", page.url);
        // Zoom controls are turned on only for pages without mobile support.
        if (page.mobileSupport) {
            webView.setZoomControls(false);
        } else {
            webView.setZoomControls(true);
        }
        currentPage = page;
        themeColor = page.theme.colorRes;
        applyThemeColor();
        // Logged-out pages and pages with a back target add a depth level with their title; other
        // pages clear the page title and step back one level.
        if (session == null || page.backTarget != null) {
            setNavigationDepth(true);
            updateTitle("pagina", page.title);
        } else {
            updateTitle("pagina", null);
            setNavigationDepth(false);
        }
        showOverlay(1);

        // Overlay goes back to the page first; the state is then chosen by isSubPage.
        if (isSubPage(url)) {
            setState(2);
        } else {
            setState(1);
        }
    }

    protected void showSession(ProfileData userData) {
        // A new ProfiledUser is built and rebound to the drawer only when there was none or the id
        // differs; the same user is updated in place.
        if (session == null || session.getId() != userData.getId()) {
            session = new ProfiledUser(userData);
            menuController.bindUser(session);
        } else {
            session.update(userData);
        }
    }

    protected void showUpdateDialog() {
        // Shows the landing behind a dialog with title and message only.
        setState(2);
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this,
                R.style.AppTheme_AlertDialogCustom);
        builder.setTitle(R.string.app_titolo_da_aggiornare);
        builder.setMessage(R.string.app_da_aggiornare);
        builder.create().show();
    }

    protected void hideStreaming() {
        menuController.hideStreaming();
    }

    protected void setSectionCounter(int itemId, int count) {
        menuController.setSectionCounter(itemId, count);
    }

    /**
     * Depth rises even when black is false, and resetBlackTheme always lowers it, so the two calls
     * are expected in pairs.
     */
    protected void setBlackTheme(boolean black) {
        if (black) {
            blackTheme = true;
            applyThemeColor();
        }
        setNavigationDepth(true);
    }

    protected void resetBlackTheme() {
        blackTheme = false;
        applyThemeColor();
        setNavigationDepth(false);
    }

    public void addDarkModeListener(DarkModeListener listener) {
        darkModeListeners.add(listener);
    }

    protected void applyDarkMode(boolean darkMode, String source) {
        // Unchanged mode does nothing, including no listener calls.
        if (this.darkMode == darkMode) {
            return;
        }
        // Only a switch from the drawer animates: the current screen is drawn into a bitmap shown
        // in revealImage, and the real UI is then restyled below.
        if ("appDrawerSwitch".equals(source)) {
            int targetWidth = drawerLayout.getMeasuredWidth();
            int targetHeight = drawerLayout.getMeasuredHeight();
            Bitmap viewBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            Canvas viewCanvas = new Canvas(viewBitmap);
            drawerLayout.draw(viewCanvas);
            rootFrame.removeView(revealImage);
            ViewGroup.LayoutParams imageLayout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Going dark, the snapshot sits at index 0 behind the UI and the restyled drawer grows
            // as a circle over it; going light, the snapshot sits at index 1 and shrinks away,
            // uncovering the new look.
            if (darkMode) {
                rootFrame.addView(revealImage, 0, imageLayout);
            } else {
                rootFrame.addView(revealImage, 1, imageLayout);
            }
            revealImage.setImageBitmap(viewBitmap);
            revealImage.setVisibility(View.VISIBLE);
            int[] animStartLoc = menuController.getDarkModeLocation();
            // Radius is the larger distance from the start point to the bottom-right and
            // bottom-left corners. Example: 1080x1920 with start (900,300) gives about 1630 and
            // 1853, so 1853.
            float radius = (float) Math.max(Math.sqrt((targetWidth - animStartLoc[0]) * (targetWidth - animStartLoc[0]) + (targetHeight - animStartLoc[1]) * (targetHeight - animStartLoc[1])), Math.sqrt(animStartLoc[0] * animStartLoc[0] + (targetHeight - animStartLoc[1]) * (targetHeight - animStartLoc[1])));
            Animator reveal;
            if (darkMode) {
                reveal = ViewAnimationUtils.createCircularReveal(drawerLayout, animStartLoc[0], animStartLoc[1], 0f, radius);
            } else {
                reveal = ViewAnimationUtils.createCircularReveal(revealImage, animStartLoc[0], animStartLoc[1], radius, 0f);
            }
            reveal.setDuration(400);
            reveal.setInterpolator(androidx.core.view.animation.PathInterpolatorCompat.create(0.455f, 0.03f, 0.515f, 0.955f));
            reveal.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The snapshot bitmap is dropped and the view hidden once the animation ends.
                    revealImage.setImageDrawable(null);
                    revealImage.setVisibility(View.GONE);
                }
            });
            reveal.start();
        }
        this.darkMode = darkMode;
        // Listeners get the new value and its source, after the reveal has started.
        for (DarkModeListener listener: darkModeListeners) {
            listener.onDarkModeChanged(darkMode, source);
        }
        int progressAreaColor;
        Drawable progressDrawable;
        if (darkMode) {
            progressAreaColor = getResources().getColor(R.color.lmNero2);
            progressDrawable = getResources().getDrawable(R.drawable.lm_progress_bar_dark);
        } else {
            progressAreaColor = getResources().getColor(R.color.lmSfondoPagina);
            progressDrawable = getResources().getDrawable(R.drawable.lm_progress_bar);
        }
        loadingLayout.setBackgroundColor(progressAreaColor);
        contentFrame.setBackgroundColor(progressAreaColor);
        // The new drawable is given the old bounds so the progress bar keeps its drawn size.
        Rect progressBarBounds = loadingProgressBar.getIndeterminateDrawable().getBounds();
        loadingProgressBar.setIndeterminateDrawable(progressDrawable);
        loadingProgressBar.getIndeterminateDrawable().setBounds(progressBarBounds);
        // Reapplied so the toolbar and badges switch to or from the dark colour.
        applyThemeColor();
    }

    public boolean isDarkMode() {
        return darkMode;
    }

    private void applyThemeColor() {
        // Priority: black theme, then dark mode, then the page colour.
        int color = themeColor;
        if (blackTheme) {
            color = BackgroundTheme.NERO.colorRes;
        } else if (darkMode) {
            color = R.color.lmNero3;
        }
        for (ThemeColorListener l: themeListeners) {
            l.onThemeColorChanged(color);
        }
    }

    protected void clearSession() {
        // Drawer is rebound with null only when a session existed.
        if (session != null) {
            session = null;
            menuController.bindUser(null);
        }
    }

    protected boolean isDrawerOpen() {
        return menuController.isDrawerOpen();
    }

    protected void setRooms(List<? extends Club> rooms, boolean showOthers) {
        menuController.setRooms(rooms, showOthers);
    }

    protected void setFriends(List<? extends User> friends) {
        menuController.setFriends(friends);
    }

    protected void openUrl(String url, boolean async) {
        openUrlWithOptions(url, async, true);
    }

    protected void openUrlWithOptions(String url, boolean async, boolean inHistory) {
        if (url.startsWith("http://")) {
            url = "https://" + url.substring(7);
        }
        // Async is used only for URLs under the site base when a page is loaded; everything else
        // is loaded in full.
        if (async && url.startsWith(Links.toAbsoluteUrl("")) && currentPage != null) {
            AppUtils.logDebug("main/apriUrlWebView", url + " (async)");
            evaluateScript(JsCommand.openUrl(url, inHistory));
        } else {
            AppUtils.logDebug("main/apriUrlWebView", url + " (sync)");
            webView.loadUrl(url);
        }
    }

    protected void setStreaming(String id, String title) {
        menuController.setStreaming(id, title);
    }

    protected void shareUrl(String url) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
        // Shown through a chooser with its own title.
        startActivity(Intent.createChooser(shareIntent, getString(R.string.condividi_url)));
    }

    protected void updateSession(JSONObject json) throws JSONException {
        // Ignored until showSession has created a session.
        if (session != null) {
            JsonProfiledUser.populate(session, json);
        }
    }

    protected void setRefreshable(boolean refreshable) {
        // Read by the swipe-refresh scroll callback set in onCreate.
        this.refreshable = refreshable;
    }
}
