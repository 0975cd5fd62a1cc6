/*
 * Checks the static side of MainActivity: which channel agent Accessor.Singleton holds after
 * launch, that MainActivity.Get returns the newest created activity, and that a registered
 * IActivityListener receives every lifecycle and input callback in order. recorder writes each
 * callback as a short string into events, and the whole list is compared at once. Listeners are
 * registered through static methods, so tearDown removes recorder after each test to keep it from
 * seeing later tests.
 */
package com.pellalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.pellalix.channelagent.Accessor;

import com.lanredex.SdkTestBase;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class MainActivityTest extends SdkTestBase {
    /**
     * Ordered log of callbacks; a result entry reads, for example, "result 7 -1", where -1 is
     * RESULT_OK.
     */
    private final List<String> events = new ArrayList<>();
    private final IActivityListener recorder = new IActivityListener() {
        @Override public void onResume() { events.add("resume"); }
        @Override public void onPause() { events.add("pause"); }
        @Override public void onStop() { events.add("stop"); }
        @Override public void onStart() { events.add("start"); }
        @Override public void onRestart() { events.add("restart"); }
        @Override public void onDestroy() { events.add("destroy"); }
        @Override public void onNewIntent(Intent intent) { events.add("newIntent " + intent.getAction()); }
        @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { events.add("result " + requestCode + " " + resultCode); }
        @Override public void onConfigurationChanged(Configuration newConfig) { events.add("config"); }
        @Override public void onRestoreInstanceState(Bundle savedInstanceState) { events.add("restore"); }
        @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { events.add("permissions " + requestCode); }
        @Override public void onBackPressed() { events.add("back"); }
        // Returns true only for volume up, so the test can see whether onKeyDown passes the
        // listener's answer back: KEYCODE_A gives false and volume up gives true.
        @Override public boolean onKeyDown(int keyCode, KeyEvent event) { events.add("key " + keyCode); return keyCode == KeyEvent.KEYCODE_VOLUME_UP; }
    };

    @After
    public void tearDown() {
        MainActivity.UnListenActivityEvents(recorder);
    }

    @Test
    public void launchPicksTheAgentNamedInTheManifest() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.SetMainActivity(activity);
        // Checks the agent class and AgentId en1 produced by launching the activity and calling
        // SetMainActivity.
        assertEquals("com.pellalix.channelagent.ekiplay.MainAgent", Accessor.Singleton().getClass().getName());
        assertEquals("en1", Accessor.Singleton().AgentId());
    }

    @Test
    public void aRelaunchedActivityReplacesTheDestroyedOne() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(first.get(), MainActivity.Get());
        // Once the first instance is destroyed, building a second must make Get return the new
        // one.
        first.pause().stop().destroy();
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSame(second, MainActivity.Get());
    }

    @Test
    public void everyEventReachesTheListeners() {
        MainActivity.ListenActivityEvents(recorder);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        controller.newIntent(new Intent("game.OPEN"));
        activity.startActivityForResult(new Intent("pick"), 7);
        shadowOf(activity).receiveResult(new Intent("pick"), Activity.RESULT_OK, null);
        activity.onRequestPermissionsResult(9, new String[]{"p"}, new int[]{0});
        activity.onConfigurationChanged(new Configuration());
        controller.restoreInstanceState(new Bundle());
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        controller.pause().stop().restart().resume();
        activity.onBackPressed();
        controller.pause().stop().destroy();

        // Key codes 29 and 24 are KEYCODE_A and KEYCODE_VOLUME_UP. Android's lifecycle makes
        // restart run before start and resume, so those three appear in that order.
        assertEquals(List.of("start", "resume", "newIntent game.OPEN", "result 7 -1", "permissions 9", "config",
                "restore", "key 29", "key 24", "pause", "stop", "restart", "start", "resume", "back",
                "pause", "stop", "destroy"), events);
    }
}
