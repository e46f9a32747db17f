/*
 * Static helpers used across the app: logging behind one debug switch, a runtime
 * storage-permission request, a connectivity check, cookie lookup for the site origin and domain
 * comparison. Each log method adds the prefix "lmapp/" to its tag and writes only when isDebug
 * returns true. As written isDebug returns false, so all four log methods do nothing.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public abstract class AppUtils
{
    public static String orEmpty(String input) {
        return input == null ? "" : input;
    }

    /**
     * context must be an Activity because it is cast for the request, and the answer arrives in
     * that Activity's onRequestPermissionsResult under requestCode. Below API 23 permissions are
     * granted at install, so nothing is requested.
     */
    public static void requestStoragePermission(Context context, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
            if (!hasPermissions(context, permissions)) {
                ActivityCompat.requestPermissions((Activity) context, permissions, requestCode);
            }
        }
    }

    public static void logException(String tag, Exception e) {
        if (isDebug()) {
            Log.w("lmapp/" + tag, e);
        }
    }

    public static void logDebug(String tag, String message) {
        if (isDebug()) {
            Log.d("lmapp/" + tag, message);
        }
    }

    public static void logWarning(String tag, String message) {
        if (isDebug()) {
            Log.w("lmapp/" + tag, message);
        }
    }

    public static void logError(String tag, String message) {
        if (isDebug()) {
            Log.e("lmapp/" + tag, message);
        }
    }

    public static boolean isDebug() {
        return false;
    }

    /**
     * Returns false when the service is unavailable or no network is active; a network that exists
     * but is still connecting also gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * A null context or a null array counts as granted. Otherwise the first permission that is not
     * granted ends the loop with false.
     */
    private static boolean hasPermissions(Context context, String ... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }



    public static String getCookie(String nomeCookie) {
        // Reads the cookies the WebView holds for the site root as one string of the form
        // "name=value; name2=value2".
        String cookie = CookieManager.getInstance().getCookie(Links.toAbsoluteUrl(""));
        if (cookie == null) {
            return null;
        }
        String[] cookies = cookie.split(";");
        for (String coppia : cookies) {
            String[] arr = coppia.split("=");
            // trim drops the space that follows each ";" in the cookie header. A cookie without a
            // value counts as missing.
            if (arr.length > 1 && arr[0].trim().equals(nomeCookie)) {
                try {
                    // Example: for "a=1; sess=x%20y" and nomeCookie "sess", the second pair "
                    // sess=x%20y" matches after trim and decodes to "x y".
                    return URLDecoder.decode(arr[1], "utf8");
                } catch (UnsupportedEncodingException e) {
                    AppUtils.logException("utils/getCookie", e);
                }
            }
        }
        return null;
    }

    /**
     * Argument order matters, because the first argument is the candidate. "m.example.com" against
     * "example.com" gives true, while "myexample.com" gives false because a dot must come before
     * the suffix.
     */
    public static boolean isSameOrSubdomain(String dominio1, String dominio2) {
        return dominio1.equals(dominio2) || dominio1.endsWith("." + dominio2);
    }
}
