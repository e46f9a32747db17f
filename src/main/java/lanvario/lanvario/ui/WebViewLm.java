/*
 * WebView subclass that configures itself for the site and wires the page to the activity.
 * setupWebView must run first: it stores the activity every other method uses, enables JavaScript,
 * registers WebAppInterface and installs both clients. ChromeClient sends pop-ups, JavaScript
 * dialogs and file chooser requests to native code. A file request starts a system chooser and is
 * completed when the activity forwards the result to onActivityResult. WebClient reports page
 * starts and errors, cancels loads with SSL errors, and hands URIs the web view does not own to
 * the activity.
 */
package lanvario.lanvario.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import app.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lanvario.lanvario.R;

public class WebViewLm extends WebView {
    /**
     * Null until setupWebView runs; the helpers below dereference it without checks.
     */
    protected MainActivity activity;
    /**
     * Pending file-chooser callback of the page. It is held from openFileChooser until
     * onActivityResult and cleared once answered, so at most one request is pending.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * File the camera app was asked to write for the latest chooser request. isCameraResult and
     * onActivityResult compare and return against it.
     */
    private File cameraFile;

    public WebViewLm(Context context) {
        super(context);
    }

    public WebViewLm(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebViewLm(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * From API level N, a file URI handed to another app must be a FileProvider content URI under
     * the app's provider authority. Older versions use a plain file URI.
     */
    private Uri getUriForFile(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return FileProvider.getUriForFile(activity, "lanvario.lanvario.provider", file);
        else
            return Uri.fromFile(file);
    }

    private File createCameraImageFile() {
        // The name includes the current time in milliseconds, so each chooser request gets a new
        // file in the external cache directory. mkdirs creates the directory before the camera app
        // writes to it.
        File imageFile = new File(activity.getExternalCacheDir(), "Camera_" + System.currentTimeMillis() + ".jpg");
        File dir = imageFile.getParentFile();
        if (dir != null)
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();

        return imageFile;
    }

    private static void addIntentsForApps(Context context, List<Intent> list, Intent baseIntent) {
        PackageManager packageManager = context.getPackageManager();
        // Builds one explicit intent per app that can handle the base intent, so each app shows up
        // as its own chooser entry.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(baseIntent, 0);
        for (ResolveInfo activity : activities) {
            String packageName = activity.activityInfo.packageName;
            Intent specificIntent = new Intent(baseIntent);
            specificIntent.setPackage(packageName);

            // Packages with these two prefixes are inserted at the front of the list.
            // openFileChooser later takes the last element as the chooser's main intent, so this
            // order also decides which app is main.
            if (packageName.startsWith("com.google.android.apps.photos") || packageName.startsWith("com.sec.android.app.camera"))
                list.add(0, specificIntent); // questi intent vanno messi per primi
            else
                list.add(specificIntent);
        }
    }

    private void openFileChooser(ValueCallback<Uri[]> filePathCallback, boolean isMultiple) {
        // A new request while another is pending first answers the old callback with an empty
        // array, so the page is not left waiting on a callback about to be overwritten.
        if (this.filePathCallback != null) {
            this.filePathCallback.onReceiveValue(new Uri[0]);
        }
        this.filePathCallback = filePathCallback;

        List<Intent> extraIntents = new ArrayList<>();

        // The gallery pick is limited to images. With multiple selection, picker apps are asked to
        // allow several items.
        Intent galleryIntent = new Intent(Intent.ACTION_PICK);
        galleryIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        if (isMultiple)
            galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        addIntentsForApps(activity, extraIntents, galleryIntent);

        cameraFile = createCameraImageFile();
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera write the photo into cameraFile. The result is therefore
        // taken from that file rather than from the returned intent.
        cameraIntent.putExtra("return-data", true);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(cameraFile));
        addIntentsForApps(activity, extraIntents, cameraIntent);

        if (extraIntents.size() > 0) {
            // The last collected intent becomes the chooser's main target, and the rest are
            // offered as initial intents. For example, with two gallery apps and one camera app,
            // none of them preferred, the camera intent is main and both gallery intents go into
            // EXTRA_INITIAL_INTENTS.
            Intent mainIntent = extraIntents.remove(extraIntents.size() - 1);

            Intent chooserIntent = Intent.createChooser(mainIntent, isMultiple ? activity.getString(R.string.seleziona_piu_immagini) : activity.getString(R.string.seleziona_un_immagine));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toArray(new Parcelable[0]));
            // This request code must match the one onActivityResult checks; otherwise the result
            // is ignored and the callback is never answered.
            activity.startActivityForResult(chooserIntent, 58187);
        }
        else {
            // No app handles either intent, so the field is cleared and the callback answered with
            // null. This lets the web view accept a new file request.
            this.filePathCallback = null;
            filePathCallback.onReceiveValue(null);
        }
    }

    private boolean isCameraResult(Intent data) {
        // Without a camera file, no result can be a photo. With intent data, only an
        // ACTION_IMAGE_CAPTURE intent whose data string contains the camera file's path counts as
        // a photo.
        if (cameraFile == null)
            return false;
        else if (data != null) {
            String action = data.getAction();
            if (action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
                String dataString = data.getDataString();
                if (dataString != null && dataString.contains(cameraFile.toString()))
                    return true;
            }
            return false;
        }
        else // senza dati si considera la foto scattata
            return true;
    }

    private boolean handleUrlOverride(Uri uri) {
        // Returns true to stop the web view from loading a URI the activity does not treat as its
        // own and opens it externally instead. Returning false lets the web view load it.
        if (!activity.isWebViewUri(uri)) {
            activity.openExternalUri(uri, true);
            return true;
        }
        else
            return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores results for other request codes and results that arrive when no callback is
        // pending.
        if (requestCode != 58187 || filePathCallback == null)
            return;

        // A cancelled or failed result answers null. The camera check runs before the gallery
        // branches, so a successful result with no intent data is returned as the camera file.
        if (resultCode != Activity.RESULT_OK)
            filePathCallback.onReceiveValue(null);
        else if (isCameraResult(data))
            filePathCallback.onReceiveValue(new Uri[] {getUriForFile(cameraFile)});
        else if (data != null) {
            // A multiple selection arrives as ClipData with one URI per item, so 3 items give a
            // 3-element array. A single pick arrives as the intent's data string.
            if (data.getClipData() != null) {
                int count = data.getClipData().getItemCount();
                Uri[] uris = new Uri[count];
                for (int i = 0; i < count; i++)
                    uris[i] = data.getClipData().getItemAt(i).getUri();

                filePathCallback.onReceiveValue(uris);
            }
            else if (data.getDataString() != null)
                filePathCallback.onReceiveValue(new Uri[] {Uri.parse(data.getDataString())});
            else
                filePathCallback.onReceiveValue(null);
        }
        else
            filePathCallback.onReceiveValue(null);

        // Cleared after every answer, so the early null check ignores a late or repeated result.
        filePathCallback = null;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setupWebView(MainActivity activity) {
        this.activity = activity;

        WebSettings webSettings = getSettings();
        // JavaScript must stay enabled for the page to call WebAppInterface.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // Multiple windows must be enabled for ChromeClient.onCreateWindow to be called for
        // pop-ups.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);

        int cacheMode = WebSettings.LOAD_DEFAULT;
        // Debug builds turn caching off so every load fetches fresh content; other builds keep the
        // default cache mode.
        if (AppUtils.isDebug()) {
            webSettings.setAppCacheEnabled(false);
            cacheMode = WebSettings.LOAD_NO_CACHE;
        }

        webSettings.setCacheMode(cacheMode);

        // Appends a marker to the default user agent that carries the same number getVersioneApp
        // returns.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " [LanvarioAndroidApp/195]");

        // The page reaches the bridge through this JavaScript global name, and renaming it breaks
        // every call from the site.
        addJavascriptInterface(new WebAppInterface(activity), "AppInterface");

        // Third-party cookies are accepted for this view only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);

        // Remote debugging of the page contents follows the debug flag.
        setWebContentsDebuggingEnabled(AppUtils.isDebug());

        setWebViewClient(new WebClient());
        setWebChromeClient(new ChromeClient());
    }

    /**
     * Switches zoom support and the built-in controls together, overriding the values setupWebView
     * turned on.
     */
    public void setZoomControls(boolean enable) {
        WebSettings webSettings = getSettings();
        webSettings.setBuiltInZoomControls(enable);
        webSettings.setSupportZoom(enable);
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Returning true tells the web view the new window is being handled. The activity
            // receives resultMsg to complete the window creation.
            activity.createPopup(isDialog, resultMsg);
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Replaces the default alert with a native dialog. OK confirms and cancelling the
            // dialog cancels, so either way the JsResult is resolved.
            new AlertDialog.Builder(view.getContext())
                    .setMessage(message)
                    .setNeutralButton(android.R.string.ok, (dialog, which) -> result.confirm())
                    .setOnCancelListener(dialog -> result.cancel())
                    .create()
                    .show();

            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // OK maps to confirm, while Cancel and a cancelled dialog both map to cancel, so the
            // page's confirm() gets false in those cases.
            new AlertDialog.Builder(view.getContext())
                    .setTitle(activity.getString(R.string.conferma))
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm())
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> result.cancel())
                    .setOnCancelListener(dialog -> result.cancel())
                    .create()
                    .show();

            return true;
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Returning true takes ownership of the callback, which openFileChooser must answer
            // either directly or through onActivityResult.
            WebViewLm.this.openFileChooser(filePathCallback, fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
            return true;
        }
    }

    private class WebClient extends WebViewClient {
        private void handleError(int errorCode) {
            // A host lookup failure with no network available shows the connection error. Every
            // other error, including lookup failures while online, is only logged.
            if (errorCode == ERROR_HOST_LOOKUP && !AppUtils.isNetworkAvailable(activity))
                activity.showConnectionError();
            else
                AppUtils.logError("webview", "Errore riscontrato: " + errorCode);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Tells the activity about the new url, then flushes cookies to persistent storage.
            activity.onPageStarted(url);
            CookieManager.getInstance().flush();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older-API overload; it shares handleError with the newer one, so errors are handled
            // the same way on every version.
            handleError(errorCode);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // API M overload that takes its error code from the WebResourceError.
            handleError(error.getErrorCode());
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Pages with any SSL error are not loaded, because the handler is always cancelled.
            handler.cancel();
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads convert the URL to a Uri and share handleUrlOverride, covering both
            // newer and older API levels.
            return handleUrlOverride(request.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrlOverride(Uri.parse(url));
        }
    }
}
