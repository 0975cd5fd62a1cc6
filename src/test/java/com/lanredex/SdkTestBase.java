package com.lanredex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.function.BooleanSupplier;

import gmserver.GMServer;

/**
 * Base of the tests that run the app against the stand-in GM server. The SDK keeps its stores and
 * screens in static fields; they are cleared after each test so the next test's app starts fresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * Loopback address and port the GM test server listens on; every URL the tests compare against
     * starts with this prefix.
     */
    public static final String SERVER = "http://127.0.0.1:18080";

    @BeforeClass
    public static void startServer() {
        // Runs before each test class; server state left by one test is cleared by the /test/reset
        // hook in resetSdk.
        GMServer.ensureStarted();
    }

    /** Runs the main looper (and its clock) until the condition holds, or fails after 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        // 20 s in nanoseconds. nanoTime is monotonic, so wall-clock changes do not move the
        // deadline.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only while the condition is false, so a condition that
            // already holds never times out.
            assertTrue("timed out", System.nanoTime() < end);
            // Robolectric's main looper is paused, so delayed posts run only when its clock is
            // advanced. Each pass moves it 100 ms, so 20 s of real time can cover far more looper
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                // A short real sleep lets work on other threads, such as network replies and the
                // float button's timers, make progress between passes.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the app's config to be fetched from the stand-in server and stored. */
    public static void waitForConfig() {
        // get returns "" for a missing key, so a non-empty APIDomain means the config has arrived.
        waitFor(() -> AppConfig.init().get("APIDomain").length() > 0);
    }

    /** A test hook of the stand-in server, e.g. post("/test/config", "PaymentMode=0"). */
    public static void post(String path, String form) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(SERVER + path).openConnection();
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                // The body is sent as given, so callers pass text that is already form-encoded.
                out.write(form.getBytes("UTF-8"));
            }
            // Reading the response code sends the request; any status other than 200 fails the
            // test.
            assertTrue(conn.getResponseCode() == 200);
            conn.disconnect();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String latestToast() {
        // This only waits for some toast to exist. The text may come from an earlier toast unless
        // the caller reset ShadowToast first.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The text of the newest task dialog (an AlertDialog, not the loading spinner). */
    public static String latestTask() {
        // ProgressDialog extends AlertDialog, so the second check is what skips the loading
        // spinner.
        waitFor(() -> latestDialog() instanceof android.app.AlertDialog && !(latestDialog() instanceof android.app.ProgressDialog));
        // android.R.id.message is the AlertDialog's message view.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    @After
    public void resetSdk() throws Exception {
        // The server is reset first so the next test starts without the accounts and orders this
        // test made.
        post("/test/reset", "");
        // The float button's slide and fade timers run on their own threads; close stops them.
        Object button = field(com.lanredex.module.FloatMenuButton.class, "_this").get(null);
        // A button exists only if a test showed one. Closing it before its static is cleared keeps
        // its timer threads from running on.
        if (button != null) {
            // Reflection with setAccessible reaches close from this package whatever its access.
            java.lang.reflect.Method close = button.getClass().getDeclaredMethod("close");
            close.setAccessible(true);
            close.invoke(button);
        }
        // These run after the button is closed, because clearing FloatMenuButton drops the only
        // reference to it.
        clearStatics(AppConfig.class);
        clearStatics(AppData.class);
        clearStatics(SDKApp.class);
        clearStatics(com.lanredex.sdk.Users.class);
        clearStatics(com.lanredex.sdk.EventLogs.class);
        clearStatics(com.lanredex.tools.Comm_Order.class);
        clearStatics(com.lanredex.tools.Comm_TokenApp.class);
        clearStatics(com.lanredex.tools.GoogleBillingUtil.class);
        clearStatics(com.lanredex.module.dialog.GMDialog.class);
        clearStatics(com.lanredex.module.FloatMenuButton.class);
        clearStatics(com.lanredex.module.FloatMenu_old.class);
        clearStatics(com.lanredex.sdk.GMWeixinAPI.class);
        clearStatics(com.pellalix.MainActivity.class);
        clearStatics(com.pellalix.channelagent.Accessor.class);
        ((List<?>) field(com.lanredex.view.SDKBaseView.class, "openViews").get(null)).clear();
        // Each test's agent registered itself for the activity's events; the next test makes its own.
        ((List<?>) field(com.pellalix.MainActivity.class, "eventListeners").get(null)).removeIf(l -> l instanceof com.pellalix.channelagent.Accessor);
    }

    /**
     * Throws if the field is renamed, which fails the teardown rather than silently skipping it.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Sets the class's non-final static fields back to null, 0 or false; an int cache that the
     * class reads again on every call keeps its value.
     */
    private static void clearStatics(Class<?> type) throws Exception {
        for (Field f : type.getDeclaredFields()) {
            int mod = f.getModifiers();
            // Final statics are constants and cannot be set through reflection, so they are
            // skipped.
            if (!Modifier.isStatic(mod) || Modifier.isFinal(mod)) continue;
            f.setAccessible(true);
            Class<?> t = f.getType();
            if (t == int.class) {
                // In AppConfig only SystemId is reset; its other int fields keep their values.
                if (type != AppConfig.class || f.getName().equals("SystemId")) f.setInt(null, 0);
            } else if (t == long.class) {
                f.setLong(null, 0);
            } else if (t == boolean.class) {
                f.setBoolean(null, false);
            } else if (!t.isPrimitive() && !List.of("Fields", "TableName", "AppConfigCallback").contains(f.getName())
                    && !List.class.isAssignableFrom(t)) {
                // Fields, TableName, AppConfigCallback and any List keep their instance. The two
                // lists that need emptying are cleared in place in resetSdk.
                f.set(null, null);
            }
        }
    }
}
