/*
 * Tests the channel layer under Robolectric by collecting every callback in a Recorder listener.
 * Each test checks what reaches the Recorder from one of three sources: the default channel's
 * login, the back key, or the Accessor singleton's callback methods. setUp builds a MainActivity
 * and registers it with SetMainActivity before each test, so every test starts with a fresh
 * registered activity.
 */
package com.pellalix.channelagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.pellalix.MainActivity;

import com.lanredex.SdkTestBase;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AccessorTest extends SdkTestBase {
    /** Records what the channel reports to the game. */
    static class Recorder implements IEventListener {
        final List<Object> events = new ArrayList<>();
        final CountDownLatch login = new CountDownLatch(1);
        LoginData loginData;
        public void onInit(String error) { events.add("init " + error); }
        public void onLogin(LoginData data) { loginData = data; login.countDown(); }
        public void onLogout(String error) { events.add("logout " + error); }
        public void onCharge(ChargeData data) { events.add(data); }
        public void onPay(PayData data) { events.add(data); }
        public void onRequestExit() { events.add("exit"); }
        public void onRefreshUserInfo(UserInfo data) { events.add(data); }
    }

    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.SetMainActivity(activity);
    }

    @Test
    public void defaultChannelLoginReportsNoImplementation() throws Exception {
        Recorder recorder = new Recorder();
        Accessor.Singleton().SetEventListener(recorder);
        DefaultChannel channel = new DefaultChannel();
        assertEquals("dev", channel.AgentId());
        channel.Login();
        // The test blocks for up to five seconds on the latch before it reads loginData; a false
        // from await fails the test instead of letting it hang.
        assertTrue(recorder.login.await(5, TimeUnit.SECONDS));
        assertEquals("No channel implementation", recorder.loginData.GetError());
        // The custom map carries CurrencyType as the string "0", not as a number.
        assertEquals("0", recorder.loginData.GetCustomMap("CurrencyType"));
    }

    @Test
    public void backKeyAsksTheGameToExit() {
        DefaultChannel channel = new DefaultChannel();
        Recorder recorder = new Recorder();
        // Here the listener is set on the channel itself, not through the Accessor singleton.
        channel.SetEventListener(recorder);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The static unregister call stops this channel from hearing activity events after the
        // test; the test expects exactly one "exit" from the back key.
        MainActivity.UnListenActivityEvents(channel);
        assertEquals(List.of("exit"), recorder.events);
    }

    @Test
    public void callbacksReachTheListener() {
        Accessor accessor = Accessor.Singleton();
        Recorder recorder = new Recorder();
        accessor.SetEventListener(recorder);
        ChargeData charge = new ChargeData();
        PayData pay = new PayData();
        // The calls run in a fixed order and the assertions read events by index, so adding a call
        // here shifts every later index. GetUserInfo is expected to answer through
        // onRefreshUserInfo, which lands at index 1.
        accessor.InitCallBack(null);
        accessor.GetUserInfo();
        accessor.ChargeCallBack(charge);
        accessor.PayCallBack(pay);
        accessor.LogoutCallBack("0");
        assertEquals("init null", recorder.events.get(0));
        assertTrue(recorder.events.get(1) instanceof UserInfo);
        assertSame(charge, recorder.events.get(2));
        assertSame(pay, recorder.events.get(3));
        assertEquals("logout 0", recorder.events.get(4));
    }
}
