/*
 * Robolectric shadow for WebView, installed by each test's @Config. It appends every loadUrl
 * argument, pages and javascript: calls alike, to a per-view list before the normal ShadowWebView
 * handling. It also keeps the static debugging switch.
 */
package lanvario.lanvario.ui;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every URL and script the app sends to a WebView, in order, and whether it turns on remote debugging. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * One list per shadow instance, so a WebView made by a recreated activity starts with an empty
     * list.
     */
    public final List<String> loads = new ArrayList<>();

    /** The last value the app gave WebView.setWebContentsDebuggingEnabled. */
    static boolean debugging;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        // Static and never reset in this class, so the value carries over across WebView
        // instances.
        debugging = enabled;
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loads.add(url);
        super.loadUrl(url);
    }

    /**
     * Gets the list of a particular WebView, for example one found after recreation, through
     * Shadow.extract.
     */
    static List<String> loads(WebView view) {
        return ((RecordingWebView) Shadow.extract(view)).loads;
    }
}
