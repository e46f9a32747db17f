/*
 * Shared helpers for Robolectric tests. They log a user in, fake a home screen that shows badges,
 * feed push messages through the Firebase service and run IntentServices until their work is done.
 * waitFor is the common loop that lets main-looper work and background threads move forward, and
 * nextStarted and startService build on it. receive relies on a stored session, such as logIn
 * writes, and badge reads back what the service broadcast.
 */
package lanvario.lanvario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.webkit.CookieManager;

import app.util.Links;
import app.util.UserSession;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import lanvario.lanvario.push.LmFirebaseMessagingService;
import lanvario.lanvario.push.LmPushService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public final class TestSupport {
    private TestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, with short pauses for other threads, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        boolean held = false;
        // Checks first, then idles and sleeps 20 ms, for at most 500 rounds, so it fails after
        // about ten seconds plus looper work; held keeps the last result so the assertion sees it.
        for (int i = 0; i < 500 && !(held = condition.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", held);
    }

    /** Waits for the activity to start another one with the given action, and gives its intent. */
    public static Intent nextStarted(Activity activity, String action) {
        // A one-slot array lets the lambda store the match.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // getNextStartedActivity removes each intent it returns, so activities started with
            // other actions are dropped while waiting.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null && action.equals(started.getAction())) {
                found[0] = started;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** A home screen that shows badges, as ShortcutBadger looks for one. */
    public static void installLauncher() {
        // Registers the same fake component for a MAIN intent with the HOME category and for the
        // badge action, both in the shadow package manager.
        for (String action : new String[] {Intent.ACTION_MAIN, BADGE}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "launcher.app";
            info.activityInfo.name = "launcher.app.Home";
            Intent intent = new Intent(action);
            if (action.equals(Intent.ACTION_MAIN)) {
                intent.addCategory(Intent.CATEGORY_HOME);
            }
            shadowOf(context().getPackageManager()).addResolveInfoForIntent(intent, info);
        }
    }

    private static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";

    /** The count last sent to the home screen's badge, or -1. */
    public static int badge() {
        // Scans every broadcast, so the last badge intent wins; the result is -1 when none was
        // sent or the extra is missing.
        int count = -1;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (BADGE.equals(sent.getAction())) {
                count = sent.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }

    /** FileProvider keeps its roots for the process; each test has its own storage folders. */
    public static void forgetFileProviderRoots() {
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
    }

    /** A user logged in on the site (login cookie) and in the app (stored session). */
    public static void logIn(long userId, String accessToken) {
        // Clearing first removes any earlier session before the new one is written.
        UserSession.clearSession(context());
        CookieManager.getInstance().setCookie(Links.toAbsoluteUrl("/"), "ld_uslg=" + accessToken);
        // commit writes synchronously, so the session is stored before the test goes on.
        context().getSharedPreferences("lm_utente_sessione", Context.MODE_PRIVATE).edit()
                .putLong("idUtente", userId).putString("tokenAccesso", accessToken).putInt("versioneDati", 101).commit();
    }

    public static String entry(int id, int type, String content, int vibration, String details) {
        return "{id: " + id + ", tipo: " + type + ", url: 'https://www.lanvario.it/n/" + id + "', contenuto: '" + content
                + "', titolo: 'Titolo " + id + "', vibrazione: " + vibration + ", priorita: 1"
                + (details == null ? "" : ", dettagliTipo: " + details) + "}";
    }

    /** Hands the message to the Firebase service, then runs the intent it starts, as Android does. */
    public static void receive(long user, int minimumVersion, String delete, String... entries) {
        Map<String, String> data = new HashMap<>();
        data.put("utente", "{id: " + user + "}");
        data.put("versioneMinima", String.valueOf(minimumVersion));
        // delete goes inside the brackets as a comma-separated id list, and the entries are joined
        // the same way; an empty delete string gives an empty array.
        data.put("notifiche", "{eliminare: [" + delete + "], creare: [" + String.join(",", entries) + "]}");
        // The badge assertions in the tests expect this total of 4.
        data.put("contatoreNotificheTotale", "4");
        Robolectric.buildService(LmFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // The Firebase service hands the work on by starting LmPushService, and the assertion
        // fails if it started anything else.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LmPushService.AZIONE_PUSH_REMOTE_MESSAGE_RICEVUTO, started.getAction());
        startService(LmPushService.class, started);
    }

    /** Starts an IntentService as Android does and waits until it has handled the intent. */
    public static <T extends IntentService> T startService(Class<T> service, Intent intent) {
        // create followed by startCommand queues the intent on the service's own looper, as
        // starting it on a device would.
        T started = Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
        // mServiceLooper is the IntentService's private worker looper, read by reflection.
        Looper looper = ReflectionHelpers.getField(started, "mServiceLooper");
        // Image loads on the service's thread finish through the main looper, so it keeps running.
        Thread handling = new Thread(() -> shadowOf(looper).idle());
        // While this thread drains the service looper, waitFor keeps idling the main looper, and
        // it returns once the drain has ended.
        handling.start();
        waitFor(() -> !handling.isAlive());
        return started;
    }
}
