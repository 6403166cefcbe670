package info.brasanor.slidingmenu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.duict.R;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.StubServer;

/** Shared by the Robolectric tests: the stub server (stubs/server) and the sign-in through the app's own screen. */
public final class TestSupport {
    /** Where the app and the tests reach the stub server: the system property pos.server (surefire sets it). */
    public static final String BASE = System.getProperty("pos.server", "http://localhost:18089/");
    static final long TIMEOUT_MS = 30000;
    private static StubServer server;

    private TestSupport() {
    }

    /**
     * The stub server running at the port of {@link #BASE} with fresh seed state (stubs/server/seed.json). The first
     * call in a JVM starts it (a system property marks that, as Robolectric may load this class more than once);
     * later calls reset it over HTTP.
     */
    public static void startServer() throws Exception {
        if (System.getProperty("pos.stub.started") != null) {
            get("reset");
            return;
        }
        server = StubServer.start(new URL(BASE).getPort());
        System.setProperty("pos.stub.started", "true");
    }

    /** Stops the stub server, so that nothing answers the app over HTTP; {@link #startServer} starts it afresh. */
    public static void stopServer() {
        server.stop();
        System.clearProperty("pos.stub.started");
    }

    /**
     * A request to the stub server, path relative to {@link #BASE} (e.g. "balance?username=manager1&amp;pass=pass1234"),
     * its query sent as a form body (the server takes passwords from the body alone); the answer.
     */
    public static String get(String path) throws Exception {
        String[] parts = path.split("\\?", 2);
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + parts[0]).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write((parts.length > 1 ? parts[1] : "").getBytes("UTF-8"));
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    /** The stub server's SMS gateway: the reply SMS text to a body that fromMobile sent to the VMN. */
    public static String sms(String fromMobile, String body) throws Exception {
        return get("sms_gateway?from=" + URLEncoder.encode(fromMobile, "UTF-8") + "&body=" + URLEncoder.encode(body, "UTF-8"));
    }

    /** Runs the main looper (AsyncTasks work on their own threads meanwhile) until cond holds, at most 30 s; cond's last value. */
    public static boolean idleUntil(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Runs the main looper until no AsyncTask runs or waits and the main looper is idle, twice in a row (at most 30 s). */
    public static void settle() {
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        final int[] quiet = {0};
        idleUntil(() -> {
            boolean q = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
            quiet[0] = q ? quiet[0] + 1 : 0;
            return quiet[0] > 2;
        });
    }

    /** Waits (bounded, see {@link #idleUntil}) for the next started activity of class target; others are passed over. Null if none. */
    public static Intent waitForStart(final Class<?> target) {
        final Intent[] found = {null};
        idleUntil(() -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(target.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Starts ActivitySignin, types username and password into its views and clicks Submit; no waiting. External
     * storage is mounted first, as on a device, so the sync saves the operator logos (on a thread of their own).
     */
    public static ActivityController<ActivitySignin> submitSignIn(String username, String password) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<ActivitySignin> c = Robolectric.buildActivity(ActivitySignin.class).setup();
        ((EditText) c.get().findViewById(R.id.signin_username)).setText(username);
        ((EditText) c.get().findViewById(R.id.password)).setText(password);
        c.get().findViewById(R.id.btn_proceed).performClick();
        return c;
    }

    /**
     * Signs a seed user in online through ActivitySignin (see {@link #submitSignIn}) and waits until the login sync
     * has started MainActivity and every AsyncTask of the sync has finished. Returns the Intent that starts
     * MainActivity (extra Tag "home"; build it with Robolectric.buildActivity(MainActivity.class, intent)), or null
     * if none was started within 30 s (e.g. a wrong password, or a user whose login asks for an OTP).
     */
    public static Intent signIn(String username, String password) {
        submitSignIn(username, password);
        Intent home = waitForStart(MainActivity.class);
        settle();
        return home;
    }

    /** {@link #signIn} then MainActivity built from that intent and set up (Home shown). */
    public static ActivityController<MainActivity> home(String username, String password) {
        Intent i = signIn(username, password);
        if (i == null) throw new AssertionError("sign-in of " + username + " did not reach Home");
        return Robolectric.buildActivity(MainActivity.class, i).setup();
    }

    /** Turns the device's data connection on or off (the app's getMode follows it). */
    public static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Taps drawer entry pos of MainActivity and lets its work settle. */
    public static void drawer(MainActivity main, int pos) {
        ListView list = (ListView) main.findViewById(R.id.list_slidermenu);
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        settle();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** The message of the latest AlertDialog, or null if none was shown. */
    public static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** What a stand-in printer has printed so far to file in the app's files directory ("" when nothing). */
    public static String printed(String file) {
        try {
            File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), file);
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Clicks the shown clickable view (a button) of the activity whose text is the string resource textRes (for views without an id). */
    public static void clickText(Activity a, int textRes) {
        View v = findText(a.getWindow().getDecorView(), a.getString(textRes));
        if (v == null) throw new AssertionError("no view with text " + a.getString(textRes));
        v.performClick();
    }

    private static View findText(View v, String text) {
        if (v instanceof TextView && v.isClickable() && text.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = findText(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }
}
