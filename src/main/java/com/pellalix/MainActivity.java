/*
 * Hosts the Unity player and passes each Android lifecycle, result, intent, configuration and key
 * callback to a static list of registered listeners, after calling the superclass version. On
 * creation it asks Accessor.Singleton() to resolve the channel accessor. That accessor's
 * constructor adds it to the list, so it receives the forwarded events from then on. A static
 * activity reference serves code that needs an Activity without holding one. It is set explicitly,
 * cleared when that activity is destroyed, and otherwise filled lazily from
 * UnityPlayer.currentActivity.
 */
package com.pellalix;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.pellalix.channelagent.Accessor;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends UnityPlayerActivity {
    /**
     * Shared by all instances and not cleared in this class, so listeners stay registered until
     * removed. Duplicates are not checked, so a listener added twice receives every event twice.
     */
    private static List<IActivityListener> eventListeners = new ArrayList<>();
    public static void ListenActivityEvents(IActivityListener listener) {
        eventListeners.add(listener);
    }

    public static void UnListenActivityEvents(IActivityListener listener) {
        // Removes only the first matching entry. Removing a listener that was never registered
        // leaves the list unchanged.
        eventListeners.remove(listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass gets null instead of the saved bundle. The bundle goes only to the
        // channel accessor on the next line.
        super.onCreate(null);
        // The first call here builds the accessor, which registers itself as a listener, so the
        // callbacks that follow onCreate reach it.
        Accessor.Singleton().onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (IActivityListener e : eventListeners) {
            e.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (IActivityListener e : eventListeners) {
            e.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (IActivityListener e : eventListeners) {
            e.onStop();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (IActivityListener e : eventListeners) {
            e.onStart();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        for (IActivityListener e : eventListeners) {
            e.onRestart();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A later lookup must not hand out this destroyed activity.
        if (s_MainActivity == this) s_MainActivity = null;
        for (IActivityListener e : eventListeners) {
            e.onDestroy();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (IActivityListener e : eventListeners) {
            e.onNewIntent(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (IActivityListener e : eventListeners) {
            e.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (IActivityListener e : eventListeners) {
            e.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        for (IActivityListener e : eventListeners) {
            e.onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (IActivityListener e : eventListeners) {
            e.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        for (IActivityListener e : eventListeners) {
            e.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every listener sees the key, even after another has claimed it. If any returns true, the
        // event counts as handled and the superclass is skipped. Example: with only the default
        // channel registered, the back key goes to its exit hook, which returns false, so
        // super.onKeyDown still runs.
        boolean processed = false;
        for (IActivityListener e : eventListeners) {
            if (e.onKeyDown(keyCode, event)) {
                processed = true;
            }
        }
        if (processed) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Explicit value for Get(). It stays null until SetMainActivity is called or Get() falls back.
     */
    private static Activity s_MainActivity;
    public static void SetMainActivity(Activity mainActivity) {
        s_MainActivity = mainActivity;
    }

    /**
     * Returns the explicitly set activity. Otherwise it caches UnityPlayer.currentActivity and
     * returns that, which can still be null.
     */
    public static Activity Get() {
        if (s_MainActivity == null) {
            s_MainActivity = UnityPlayer.currentActivity;
        }
        return s_MainActivity;
    }
}
