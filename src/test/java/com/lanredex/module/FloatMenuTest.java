/*
 * Drives the floating button that appears after a login and the menu dialog it opens, finding the
 * button's window through Robolectric's window manager shadow. login() opens the login screen on a
 * fresh MainActivity, signs player1 in and waits for a window that holds btnMain. The tests then
 * move that window with raw touch events and watch its layout params, translation and visibility
 * while the main looper runs. Field a holds the current test's activity; id(), windows() and
 * opened() read it, so it must be set first.
 */
package com.lanredex.module;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanredex.AppConfig;
import com.lanredex.Res;
import com.lanredex.SDKApp;
import com.lanredex.SdkTestBase;
import com.lanredex.sdk.Users;
import com.pellalix.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

public class FloatMenuTest extends SdkTestBase {
    private Activity a;

    private int id(String name) {
        return Res.Id(a, name);
    }

    /**
     * The views added to the activity's window manager; the float button and the old menu's button
     * each live in one of them.
     */
    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
    }

    /**
     * Returns the btnMain view of the first window that has one, or null while no float button is
     * shown.
     */
    private View button() {
        for (View w : windows()) if (w.findViewById(id("btnMain")) != null) return w.findViewById(id("btnMain"));
        return null;
    }

    /** Logs player1 in on the login screen; returns the float button that login brings up. */
    private View login() {
        waitForConfig();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        SDKApp.Login(a, "1", (userId, sign, type) -> {});
        // The login screen counts as open once the newest dialog has a btnLogin view.
        waitFor(() -> latestDialog() != null && latestDialog().findViewById(id("btnLogin")) != null);
        Dialog d = latestDialog();
        ((EditText) d.findViewById(id("txtUserName"))).setText("player1");
        ((EditText) d.findViewById(id("txtPassword"))).setText("secret1");
        d.findViewById(id("btnLogin")).performClick();
        waitFor(() -> button() != null);
        return button();
    }

    /**
     * One touch event at view-relative x, y, with both the down time and the event time set to 0.
     */
    private static void touch(View v, int action, int x, int y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Drags from the middle of the float window, where its word lies over the button. */
    private static void drag(View v, int x, int y) {
        touch(v, ACTION_DOWN, v.getWidth() / 2, v.getHeight() / 2);
        touch(v, ACTION_MOVE, x, y);
        touch(v, ACTION_UP, x, y);
    }

    /** The page a menu entry handed to the browser chooser. */
    private String opened() {
        // The menu starts a chooser, so the page address is the data of the intent wrapped in the
        // chooser's EXTRA_INTENT extra.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString();
    }

    /**
     * The drag to x = screen - 60, y = 300 puts the window at y = 300 - half (the touch point less
     * half the button), and it then snaps to the right edge, p.x == screen. The drag to x = 100
     * gives p.x = 100 - half, and it then snaps to 0. When left alone the window slides half its
     * width off the edge. A touch slides it back, and lifting the finger hides it and opens the
     * menu until back closes the menu.
     */
    @Test
    public void buttonAfterLoginDragsSnapsFadesAndOpensTheMenu() {
        // Fade timers of earlier tests' buttons set the shared "faded" flag when they fire; let them run out.
        long start = System.nanoTime();
        waitFor(() -> System.nanoTime() - start > 3_500_000_000L);
        View b = login(), w = b.getRootView();
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) w.getLayoutParams();
        int screen = a.getResources().getDisplayMetrics().widthPixels, half = b.getWidth() / 2;
        drag(w, screen - 60, 300);
        assertEquals(300 - half, p.y);
        waitFor(() -> p.x == screen);
        drag(w, 100, 400);
        assertEquals(100 - half, p.x);
        waitFor(() -> p.x == 0);
        assertEquals(View.VISIBLE, w.getVisibility());
        waitFor(() -> w.getTranslationX() == -half);
        touch(w, ACTION_DOWN, half, half);
        waitFor(() -> w.getTranslationX() == 0);
        touch(w, ACTION_UP, half, half);
        waitFor(() -> w.getVisibility() == View.GONE);
        Dialog menu = latestDialog();
        assertNotNull(menu.findViewById(id("btnWeb")));
        menu.onBackPressed();
        waitFor(() -> w.getVisibility() == View.VISIBLE && !menu.isShowing());
    }

    @Test
    public void closedWhileSlidingItShowsAgain() {
        View w = login().getRootView();
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) w.getLayoutParams();
        drag(w, 150, 300);
        // Right after the drag to x = 150, p.x falling below its current value shows that the snap
        // slide toward the left edge has begun.
        int x = p.x;
        waitFor(() -> p.x < x);
        // The button is closed mid-slide and shown again 300 ms later; the new window must still
        // be visible.
        FloatMenuButton.init(a).close();
        waitFor(() -> button() == null);
        long start = System.nanoTime();
        waitFor(() -> System.nanoTime() - start > 300_000_000L);
        FloatMenuButton.init(a).show();
        waitFor(() -> button() != null);
        assertEquals(View.VISIBLE, button().getRootView().getVisibility());
    }

    /**
     * Native graphics let views and text measure as on a device. The check is that pressing swaps
     * the background drawable, and that each of the five entries is 48 px wide with a caption on
     * one line.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void buttonShowsItsWordAndPressedLookAndEveryMenuEntryFitsA320dpScreen() {
        View b = login();
        // The caption is the second child of the button's parent, beside the button.
        assertEquals("選單", ((TextView) ((ViewGroup) b.getParent()).getChildAt(1)).getText().toString());
        Drawable up = b.getBackground().getCurrent();
        b.setPressed(true);
        assertNotSame(up, b.getBackground().getCurrent());
        b.performClick();
        Dialog menu = latestDialog();
        waitFor(() -> menu.findViewById(id("btnWeb")).getWidth() > 0);
        for (String e : new String[]{"Web", "UserManage", "Payment", "CustomerService", "FacebookGroups"}) {
            assertEquals(e, 48, menu.findViewById(id("btn" + e)).getWidth());
            assertEquals(e, 1, ((TextView) menu.findViewById(id("txt" + e))).getLineCount());
        }
    }

    /**
     * Each entry builds its address from SERVER, a path and the user's values: TypeId, GameId,
     * SystemId, UserKey, Lang, ChannelId, isHeader and a trailing _t whose value varies, so only
     * the prefix is compared. The user-manage entry loads its page in an SDK WebView dialog rather
     * than a browser, and adds AdsId before UserKey.
     */
    @Test
    public void menuEntriesOpenTheirPagesWithTheUsersValues() {
        login().performClick();
        Dialog menu = latestDialog();
        String user = "?&TypeId=1&GameId=1001&SystemId=1&", key = "UserKey=" + Users.init().getLoginUserKey();
        menu.findViewById(id("btnWeb")).performClick();
        assertTrue(opened().startsWith(SERVER + "/web" + user + key + "&Lang=en&ChannelId=1&isHeader=0&_t="));
        menu.findViewById(id("btnCustomerService")).performClick();
        assertTrue(opened().startsWith(SERVER + "/service" + user + key + "&Lang=en&ChannelId=1&isHeader=0&_t="));
        menu.findViewById(id("btnPayment")).performClick();
        String pay = opened();
        // The payment address is checked only for its path and the user key.
        assertTrue(pay, pay.startsWith(SERVER + "/pay?") && pay.contains(key));
        menu.findViewById(id("btnFacebookGroups")).performClick();
        assertEquals("https://www.facebook.com/groups/ekiplay", opened());
        menu.findViewById(id("btnUserManage")).performClick();
        View web = latestDialog().findViewById(id("webView"));
        assertTrue(shadowOf((android.webkit.WebView) web).getLastLoadedUrl()
                .startsWith(SERVER + "/user/Main" + user + "AdsId=0&" + key + "&Lang=en&ChannelId=1&isHeader=0&_t="));
    }

    /**
     * Config set after login but before the click still applies when the menu opens. Payment 0
     * hides both its button and its caption. An empty web URL makes the web entry start nothing. A
     * custom service URL is opened exactly as given.
     */
    @Test
    public void entriesFollowTheirSwitchesAndUrls() {
        View b = login();
        AppConfig.init().set("OpenFloatMenu_Payment", "0");
        AppConfig.init().set("OpenFloatMenu_WebURL", "");
        AppConfig.init().set("OpenFloatMenu_CustomerServiceURL", "https://www.facebook.com/ekiplay");
        b.performClick();
        Dialog menu = latestDialog();
        assertEquals(View.GONE, menu.findViewById(id("btnPayment")).getVisibility());
        assertEquals(View.GONE, menu.findViewById(id("txtPayment")).getVisibility());
        menu.findViewById(id("btnWeb")).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        menu.findViewById(id("btnCustomerService")).performClick();
        assertEquals("https://www.facebook.com/ekiplay", opened());
    }

    /**
     * The older float menu adds a LinearLayout window whose first child is its button. Clicking it
     * hides the window and opens the same menu dialog that has btnWeb.
     */
    @Test
    public void oldFloatMenuShowsItsButton() {
        waitForConfig();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        FloatMenu_old.init(a).show();
        waitFor(() -> windows().stream().anyMatch(w -> w instanceof LinearLayout));
        LinearLayout w = (LinearLayout) windows().stream().filter(v -> v instanceof LinearLayout).findFirst().get();
        assertNotNull(w.getBackground());
        assertNotNull(w.getChildAt(0).getBackground());
        w.getChildAt(0).performClick();
        assertEquals(View.GONE, w.getVisibility());
        assertNotNull(latestDialog().findViewById(id("btnWeb")));
    }
}
