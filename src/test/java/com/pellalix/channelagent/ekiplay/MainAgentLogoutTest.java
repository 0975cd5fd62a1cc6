/*
 * Checks that Logout on the ekiplay MainAgent, which the Accessor singleton is cast to here,
 * reaches the game as a single onLogout call with "0" once the main looper has run.
 */
package com.pellalix.channelagent.ekiplay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pellalix.MainActivity;
import com.pellalix.channelagent.Accessor;
import com.pellalix.channelagent.IEventListener;

import com.lanredex.SdkTestBase;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class MainAgentLogoutTest extends SdkTestBase {
    @Test
    public void logoutTellsTheGameZero() {
        MainActivity.SetMainActivity(Robolectric.buildActivity(MainActivity.class).setup().get());
        List<Object> heard = new ArrayList<>();
        MainAgent agent = (MainAgent) Accessor.Singleton();
        // A dynamic proxy serves as the listener and records every call as the method name
        // followed by its first argument.
        agent.SetEventListener((IEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IEventListener.class}, (p, m, args) -> heard.add(m.getName() + " " + args[0])));
        agent.Logout();
        // The onLogout call only shows after the paused main looper runs its queued tasks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("onLogout 0"), heard);
    }
}
