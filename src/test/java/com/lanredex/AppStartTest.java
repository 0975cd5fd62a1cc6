/*
 * Robolectric tests of the SDK's start-up config flow. They rerun the version check against the
 * server at SERVER, compare the stored config, count the GMAnalysis_InApp rows and the log lines,
 * and step the main looper by hand. restart hands AppConfig.CheckVersion SDKApp's own callback,
 * read by reflection, and records each outcome as "ok" or "error".
 */
package com.lanredex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class AppStartTest extends SdkTestBase {
    /**
     * Holds restart outcomes in order; it is cleared before each run whose outcome a test asserts
     * exactly.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * Built on SDKApp.mContext at the first restart of a test and reused by later restarts in that
     * test.
     */
    private AppConfig config;

    private static Object sdkStatic(String name) throws Exception {
        Field f = SDKApp.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Runs the config check again as SDKApp.Init does, with SDKApp's callback, and records its outcome. */
    private void restart(String configUrl) throws Exception {
        // Using SDKApp's own callback means each restart also runs what the app does on success or
        // on error.
        GMInterface.AppConfigCallback app = (GMInterface.AppConfigCallback) sdkStatic("AppConfigCallback");
        if (config == null) config = new AppConfig(SDKApp.mContext);
        config.CheckVersion("1001", "googleplay", configUrl, new GMInterface.AppConfigCallback() {
            public void OnSuccess() { app.OnSuccess(); results.add("ok"); }
            public void OnError() { app.OnError(); results.add("error"); }
        });
        // Returns as soon as results holds any entry, so an entry left over from an earlier run
        // would end the wait at once. This is why results is cleared before a checked restart.
        waitFor(() -> results.size() > 0);
    }

    private static List<Map<String, String>> inAppRows() {
        // Reads the ID and value of each local database row stored under the key GMAnalysis_InApp.
        return AppData.init().getDB().getList("ID,GMValue", "GMKey='GMAnalysis_InApp'", null, null);
    }

    private static boolean logged(String tag, String text) {
        // Returns true when any log line under the tag contains the text.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void startStoresTheConfigAndRefetchesOnlyForANewVersion() throws Exception {
        waitForConfig();
        Properties served = new Properties();
        served.load(new FileReader("stubs/server/data/Android/Config/1001/googleplay.properties", StandardCharsets.UTF_8));
        // Every key in the served properties file must be stored as served, except that {BASE}
        // becomes the SERVER address.
        for (String key : served.stringPropertyNames())
            assertEquals(key, served.getProperty(key).replace("{BASE}", SERVER), AppConfig.init().get(key));
        assertEquals("1", AppConfig.init().get("Version"));
        assertEquals("1001", AppConfig.init().get("GameId"));
        // The first start records one GMAnalysis_InApp row with value 1; each later restart must
        // leave the rows unchanged.
        waitFor(() -> inAppRows().size() == 1);
        List<Map<String, String>> firstOpen = inAppRows();
        assertEquals("1", firstOpen.get(0).get("GMValue"));

        post("/test/config", "PaymentMode=7");
        // The server now serves PaymentMode 7 but the same version, so the restart keeps the
        // stored 2 and adds no row.
        restart(SERVER);
        assertEquals("2", AppConfig.init().get("PaymentMode"));
        assertEquals(firstOpen, inAppRows());

        // A new version makes the restart fetch again: PaymentMode becomes 7, Version becomes 2,
        // and the callback hears "ok".
        post("/test/version", "Version=2");
        results.clear();
        restart(SERVER);
        assertEquals("7", AppConfig.init().get("PaymentMode"));
        assertEquals("2", AppConfig.init().get("Version"));
        assertEquals(List.of("ok"), results);
        assertEquals(firstOpen, inAppRows());

        // The stand-in has no config file for a version named 2_x: the download fails, each time.
        post("/test/version", "Version=2_x");
        // Running twice checks that a second attempt also ends in error.
        for (int i = 0; i < 2; i++) {
            results.clear();
            restart(SERVER);
            assertEquals(List.of("error"), results);
        }
        // After the failed downloads, the stored Version is the empty string.
        assertEquals("", AppConfig.init().get("Version"));
    }

    @Test
    public void emptyKeyFetchesNothingAndNoServerEndsInOnError() throws Exception {
        waitForConfig();
        // Five seconds of looper time let tasks left over from the normal start run out, so the
        // later scheduled-task check concerns this Init call only.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Method init = SDKApp.class.getDeclaredMethod("Init", String.class, String.class, String.class);
        init.setAccessible(true);
        // Init is private, so it is called by reflection with all three arguments empty.
        init.invoke(null, "", "", "");
        assertTrue(logged("SDKApp.Init", Res.getString(SDKApp.mContext, "sdk_appconfig_error1")));
        shadowOf(Looper.getMainLooper()).idle();
        // A next scheduled task time of ZERO means nothing is queued, so the refused Init
        // scheduled no fetch or retry.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        long start = SystemClock.uptimeMillis();
        // Nothing answers on port 1 of the loopback address, so every request fails.
        restart("http://127.0.0.1:1");
        assertEquals(List.of("error"), results);
        // The error comes only after retries: at least 11 × 500 = 5500 ms of uptime pass, and the
        // AppConfig log names the address 11 times.
        assertTrue(SystemClock.uptimeMillis() - start >= 11 * 500);
        assertEquals(11, ShadowLog.getLogsForTag("AppConfig").stream().filter(l -> l.msg.contains("127.0.0.1:1/")).count());
        assertTrue(logged("SDKApp.AppConfigCallback.OnError", Res.getString(SDKApp.mContext, "sdk_appconfig_error2")));
        results.clear();
        // A restart against the working server then succeeds, so the failures do not block a later
        // start.
        restart(SERVER);
        assertEquals(List.of("ok"), results);
    }

    private static String update(int minVersion) {
        // Builds ForcedUpdateInfo JSON that forces an update, sets the minimum target version and
        // points the browser at SERVER + "/update".
        return "{\"isUpdateClient\":1,\"UpdateMiniTargetVersion\":" + minVersion + ",\"UpdateClientUrl\":\"" + SERVER + "/update\"}";
    }

    @Test
    public void forcedUpdateOpensTheBrowserWhenTheAppIsAtOrBelowTheMinimum() throws Exception {
        waitForConfig();
        // The start's update check is still pending (3 s after the config arrived).
        AppConfig.init().set("ForcedUpdateInfo", update(11));
        // This manager allows everything but turns System.exit into a SecurityException, so the
        // exit after the browser opens can be observed without ending the test JVM. The finally
        // block removes it.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkPermission(Permission perm, Object context) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // With a minimum of 11, the check logs the info but opens nothing and kills nothing.
            // Minimum 12 does force the update, so the app's version here is 12: above 11, and
            // equal to 12.
            assertTrue(logged("GMStaticConfig", update(11)));
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            assertFalse(ShadowProcess.wasKilled(Process.myPid()));

            AppConfig.init().set("ForcedUpdateInfo", update(12));
            // AppConfig also keeps ForcedUpdateInfo in a static field; emptying it lets the
            // restart's check take the newly stored update(12).
            Field cached = AppConfig.class.getDeclaredField("ForcedUpdateInfo");
            cached.setAccessible(true);
            cached.set(null, "");
            restart(SERVER);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        } finally {
            System.setSecurityManager(null);
        }
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(SERVER + "/update", browser.getDataString());
        // The process is killed, and the exit with status 1 that follows is caught and logged
        // under GMStaticConfig as "exit 1".
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(logged("GMStaticConfig", "exit 1"));
    }
}
