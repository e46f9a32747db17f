/*
 * Drives the activity's WebView clients and page bridge under Robolectric, then checks the
 * intents, views, dialogs and callbacks that result. Each test builds a new App, usually logged
 * in. It then calls the WebViewClient or WebChromeClient the activity installed, taken from the
 * shadow of app.webView, the way WebView itself would call them. The RecordingWebView shadow named
 * in @Config captures loaded URLs and the debugging flag. Started activities and services are read
 * back from Robolectric's shadows. Callback results are written into one-slot arrays, because a
 * lambda or anonymous class can only capture effectively final locals.
 */
package lanvario.lanvario.ui;

import static lanvario.lanvario.TestSupport.context;
import static lanvario.lanvario.TestSupport.forgetFileProviderRoots;
import static lanvario.lanvario.TestSupport.nextStarted;
import static lanvario.lanvario.TestSupport.startService;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import lanvario.lanvario.R;
import lanvario.lanvario.push.LmPushService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Links, popups, uploads, dialogs and intents of the site's pages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PageLinksJobsTest {
    /**
     * Returns the installed WebViewClient's answer for url. False lets the WebView load the URL
     * itself. True means the app took the URL over, here by starting some other activity.
     */
    private static boolean follow(App app, String url) {
        return shadowOf(app.webView).getWebViewClient().shouldOverrideUrlLoading(app.webView, url);
    }

    /**
     * Site hosts load in place. A foreign host goes to ACTION_VIEW. A site URL of a static image
     * also leaves the WebView, but through a browser intent.
     */
    @Test
    public void siteLinksStayInTheWebViewOthersOpenOutside() {
        App app = new App().loggedIn();
        assertFalse(follow(app, "https://www.lanvario.it/novita/"));
        assertFalse(follow(app, "https://forum.lanvario.it/"));
        assertTrue(follow(app, "https://altro.example/pagina"));
        assertEquals(Uri.parse("https://altro.example/pagina"), nextStarted(app.activity, Intent.ACTION_VIEW).getData());
        // The image case goes out as ACTION_MAIN with a selector carrying CATEGORY_APP_BROWSER, so
        // only a browser app is picked to show the URL, not any viewer that handles the link.
        assertTrue(follow(app, "https://www.lanvario.it/static/foto.jpg"));
        Intent browser = nextStarted(app.activity, Intent.ACTION_MAIN);
        assertEquals(Uri.parse("https://www.lanvario.it/static/foto.jpg"), browser.getData());
        assertTrue(browser.getSelector().hasCategory(Intent.CATEGORY_APP_BROWSER));
    }

    /**
     * The page's popup WebView becomes the first child of webview_popup_layout. When its page
     * finishes, the popup is shown and the action bar is hidden. Either way of leaving the popup
     * must empty that layout again.
     */
    @Test
    public void popupOpensOverThePageAndClosesByNavigatingOrWindowClose() {
        App app = new App().loggedIn();
        ViewGroup popupLayout = app.view(R.id.webview_popup_layout);
        WebView popup = app.openPopup();
        assertSame(popup, popupLayout.getChildAt(0));
        // Remote debugging stays off even when a second WebView is created for the popup.
        assertFalse(RecordingWebView.debugging);
        shadowOf(popup).getWebViewClient().onPageFinished(popup, "https://www.lanvario.it/ajax/misc/app.php");
        assertEquals(View.VISIBLE, popupLayout.getVisibility());
        assertFalse(app.activity.getSupportActionBar().isShowing());

        // True: the popup never navigates by itself. The URL is handed to the main page through
        // AppWebViewJs.apriUrl with true, and the popup closes while the action bar comes back.
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "https://www.lanvario.it/novita/"));
        assertEquals(0, popupLayout.getChildCount());
        assertTrue(app.activity.getSupportActionBar().isShowing());
        assertEquals("javascript:AppWebViewJs.apriUrl('https://www.lanvario.it/novita/', true)", app.last());

        // A second popup tests the other exit, the page closing its own window through
        // onCloseWindow, after which the swipe-refresh container is visible again.
        popup = app.openPopup();
        shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
        assertEquals(0, popupLayout.getChildCount());
        assertEquals(View.VISIBLE, ((View) app.view(R.id.lm_webview_swipe_refresh)).getVisibility());
    }

    /**
     * Registers an activity named packageName + ".Main" for intent in the shadow package manager,
     * so package-manager queries for an equal intent resolve to it.
     */
    private static void installApp(Intent intent, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private static Intent chooseFiles(App app, boolean multiple, Uri[][] chosen) {
        installApp(new Intent(Intent.ACTION_PICK).setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"), "gallery.app");
        installApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "camera.app");
        ValueCallback<Uri[]> callback = value -> chosen[0] = value;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return multiple ? MODE_OPEN_MULTIPLE : MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            // createIntent gives nothing, so the chooser the caller inspects is the one the
            // activity built itself.
            public Intent createIntent() { return null; }
        };
        // Returning true tells WebView the app now owns the callback and will call it exactly
        // once. That is why every later case checks that an answer arrived.
        assertTrue(shadowOf(app.webView).getWebChromeClient().onShowFileChooser(app.webView, callback, params));
        return nextStarted(app.activity, Intent.ACTION_CHOOSER);
    }

    /**
     * Covers four outcomes of the chooser: several picked images, an OK result with no data, a
     * cancel, and an OK result with an empty intent.
     */
    @Test
    public void fileChooserOffersGalleryAndCameraAndReturnsTheChosenImages() {
        forgetFileProviderRoots();
        App app = new App().loggedIn();
        Uri[][] chosen = new Uri[1][];
        Intent chooser = chooseFiles(app, true, chosen);
        assertEquals("Seleziona le immagini", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // Exactly one intent is offered next to the chooser's main target.
        assertEquals(1, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        Intent picked = new Intent();
        // Multiple selection comes back as ClipData items, not as getData. Both items must reach
        // the page in the order they were picked.
        picked.setClipData(new ClipData("immagini", new String[] {"image/*"}, new ClipData.Item(Uri.parse("content://g/1"))));
        picked.getClipData().addItem(new ClipData.Item(Uri.parse("content://g/2")));
        shadowOf(app.activity).receiveResult(chooser, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[] {Uri.parse("content://g/1"), Uri.parse("content://g/2")}, chosen[0]);

        chooser = chooseFiles(app, false, chosen);
        assertEquals("Seleziona un'immagine", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // OK with no data intent still yields a Uri, and it is a content Uri of the app's own
        // provider authority, not null.
        shadowOf(app.activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals("content", chosen[0][0].getScheme());
        assertEquals("lanvario.lanvario.provider", chosen[0][0].getAuthority());

        chooser = chooseFiles(app, false, chosen);
        // A cancelled chooser is still answered, with null, so the page's request does not stay
        // open.
        shadowOf(app.activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);

        // chosen[0] is preset to a non-null empty array. The null asserted afterwards therefore
        // proves the callback ran and answered null for an OK result whose intent has neither data
        // nor ClipData.
        chosen[0] = new Uri[0];
        chooser = chooseFiles(app, false, chosen);
        shadowOf(app.activity).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        assertNull(chosen[0]);
    }

    /**
     * Builds a JsResult whose receiver records two things. answer[0] becomes true once the page
     * has been answered. answer[1] holds the result: true for confirm, false for cancel.
     */
    private static JsResult jsResult(boolean[] answer) {
        return new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
                answer[0] = true;
                answer[1] = result.getResult();
            }
        });
    }

    /**
     * Every JavaScript alert or confirm must get an answer, because the page's script waits on it.
     * The alert's neutral button confirms, the confirm dialog's negative button cancels, and
     * dismissing either dialog answers with cancel.
     */
    @Test
    public void alertAndConfirmDialogsAnswerThePage() {
        App app = new App().loggedIn();
        boolean[] answer = new boolean[2];
        shadowOf(app.webView).getWebChromeClient().onJsAlert(app.webView, "u", "Salvato", jsResult(answer));
        // The latest dialog is the one the chrome client has just shown, and its message is the
        // page's text unchanged.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Salvato", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        App.idle();
        assertTrue(answer[0] && answer[1]);

        JsResult confirmation = jsResult(answer);
        shadowOf(app.webView).getWebChromeClient().onJsConfirm(app.webView, "u", "Eliminare?", confirmation);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // A confirm dialog gets a fixed title from the app. Its message is the page's text.
        assertEquals("Conferma", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        App.idle();
        assertTrue(shadowOf(confirmation).wasCancelled());

        // Back or a tap outside closes either dialog and answers the page with cancel.
        JsResult dismissedAlert = jsResult(answer);
        shadowOf(app.webView).getWebChromeClient().onJsAlert(app.webView, "u", "Salvato", dismissedAlert);
        ShadowDialog.getLatestDialog().cancel();
        JsResult dismissedConfirm = jsResult(answer);
        shadowOf(app.webView).getWebChromeClient().onJsConfirm(app.webView, "u", "Eliminare?", dismissedConfirm);
        ShadowDialog.getLatestDialog().cancel();
        App.idle();
        assertTrue(shadowOf(dismissedAlert).wasCancelled());
        assertTrue(shadowOf(dismissedConfirm).wasCancelled());
    }

    /**
     * condividiUrl from the page starts ACTION_CHOOSER around an ACTION_SEND that carries the URL
     * as EXTRA_TEXT. The rest checks intents that arrive from other apps when an App is built with
     * them.
     */
    @Test
    public void shareChooserAndIntentsFromOutside() {
        App app = new App().loggedIn();
        app.page.condividiUrl("https://www.lanvario.it/novita/1");
        Intent chooser = nextStarted(app.activity, Intent.ACTION_CHOOSER);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://www.lanvario.it/novita/1", share.getStringExtra(Intent.EXTRA_TEXT));

        Intent shared = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "guarda qui");
        // Shared text is form-encoded into the site's publish URL as the url parameter, next to
        // tp=9. For example, "guarda qui" becomes "guarda+qui".
        assertEquals("https://www.lanvario.it/utente/pubblica?tp=9&url=guarda+qui", new App(shared).loads().get(0));

        App viewed = new App(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.lanvario.it/novita/1")));
        assertEquals("https://www.lanvario.it/novita/1", viewed.loads().get(0));

        // A foreign URL never loads in the WebView. Home loads first, and the link is passed on to
        // ACTION_VIEW.
        App outside = new App(new Intent(Intent.ACTION_VIEW, Uri.parse("https://altro.example/x")));
        assertEquals("https://www.lanvario.it/", outside.loads().get(0));
        assertEquals(Uri.parse("https://altro.example/x"), nextStarted(outside.activity, Intent.ACTION_VIEW).getData());
    }

    /**
     * eliminaPushId hands its work to LmPushService. The test runs that started service by hand,
     * after which only notification 44 is gone and 45 is still posted.
     */
    @Test
    public void pageRemovesAPushNotification() {
        App app = new App().loggedIn();
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(44, new Notification());
        manager.notify(45, new Notification());
        app.page.eliminaPushId(44);
        Intent started = shadowOf(app.activity).getNextStartedService();
        startService(LmPushService.class, started);
        assertNull(shadowOf(manager).getNotification(44));
        assertNotNull(shadowOf(manager).getNotification(45));
    }
}
