package lanvario.lanvario.ui;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every URL and script the app sends to a WebView, in order. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public final List<String> loads = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loads.add(url);
        super.loadUrl(url);
    }

    static List<String> loads(WebView view) {
        return ((RecordingWebView) Shadow.extract(view)).loads;
    }
}
