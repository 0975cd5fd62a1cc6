/*
 * Plays each login route against the local GM server: account login, register, guest, Facebook,
 * WeChat, the privacy notice, the saved-login welcome and refusals. Routes start from SDKApp.Login
 * on MainActivity, from ControlActivity, from the channel Accessor or from LoginActivity, and each
 * step waits for the newest showing dialog that holds a given view id. Results come back through
 * the login callback into result, through listen() as LoginData, or as an EventBus Data post. The
 * test then reads the saved user row and the AppEventsLogger lines. The expected ids rely on the
 * server's test data: player1 is 10001 and a new account gets 10003.
 */
package com.lanredex.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.lanredex.AppConfig;
import com.lanredex.GMInterface;
import com.lanredex.Res;
import com.lanredex.SDKApp;
import com.lanredex.SdkTestBase;
import com.lanredex.module.FloatMenuButton;
import com.lanredex.sdk.GMWeixinAPI;
import com.lanredex.sdk.Users;
import com.pellalix.MainActivity;
import com.pellalix.channelagent.*;
import com.pellalix.channelagent.ekiplay.Data;
import com.pellalix.channelagent.ekiplay.LoginActivity;
import com.pellalix.channelagent.ekiplay.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Login from each start and each way, played as a new user against the stand-in GM server. */
public class LoginViewTest extends SdkTestBase {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, so the waiting test can read the list while callbacks add to it.
     */
    final List<Object> result = new CopyOnWriteArrayList<>();
    final GMInterface.LoginCallback cb = (id, sign, type) -> result.add(id + " " + type);
    Activity activity;

    /**
     * With no test account, a later Facebook click reports a cancel, as the refusals test expects.
     */
    @After
    public void clearFacebook() {
        LoginManager.setTestAccount(null, null);
    }

    /** Opens the login screen through SDKApp.Login on the game's activity. */
    Dialog open() {
        waitForConfig();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SDKApp.Login(activity, "1", cb);
        return shown("btnLogin");
    }

    /** The newest showing SDK screen that has the view. */
    Dialog shown(String id) {
        waitFor(() -> find(id) != null);
        return find(id);
    }

    /**
     * Scans every dialog shown so far and keeps the last one that is still showing and has the
     * view, so a screen opened later wins over an older one.
     */
    Dialog find(String id) {
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(Res.Id(app, id)) != null) found = d;
        return found;
    }

    TextView view(Dialog d, String id) {
        return d.findViewById(Res.Id(app, id));
    }

    void click(Dialog d, String id) {
        view(d, id).performClick();
    }

    void type(Dialog d, String name, String password) {
        view(d, "txtUserName").setText(name);
        view(d, "txtPassword").setText(password);
    }

    String tipAfter(Dialog d, String button) {
        // Resetting toasts first makes the wait end only on the tip this click causes.
        ShadowToast.reset();
        click(d, button);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    String events() {
        return ShadowLog.getLogsForTag("AppEventsLogger").toString();
    }

    /** The saved current user: UserId UserName Password RegType. */
    String user() {
        // Guest, Facebook and WeChat rows have an empty password, which gives the double space in
        // their expected strings.
        Map<String, String> u = Users.init().getCurrentLogin("");
        return u.get("UserId") + " " + u.get("UserName") + " " + u.get("Password") + " " + u.get("RegType");
    }

    /**
     * Sets a listener on the Accessor singleton that records each onLogin and ignores every other
     * event.
     */
    List<LoginData> listen() {
        List<LoginData> game = new CopyOnWriteArrayList<>();
        Accessor.Singleton().SetEventListener(new IEventListener() {
            public void onInit(String error) { }
            public void onLogin(LoginData data) { game.add(data); }
            public void onLogout(String error) { }
            public void onCharge(ChargeData data) { }
            public void onPay(PayData data) { }
            public void onRequestExit() { }
            public void onRefreshUserInfo(UserInfo data) { }
        });
        return game;
    }

    /**
     * Records the Data posted on the default EventBus during a login, as "userId userType".
     */
    public static class Bus {
        final List<String> got = new CopyOnWriteArrayList<>();
        @Subscribe
        public void on(Data d) { got.add(d.getUserId() + " " + d.getUserType()); }
    }

    /** WeChat answers the auth request: the WeChat SDK's own sender makes the intent to WXEntryActivity. */
    Activity wechatAnswers(int errCode, String code) {
        // Builds the auth response as the WeChat app would: the response bundle plus the token key
        // the SDK's receiver checks, addressed to this app's package.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        assertTrue(MMessageActV2.send(app, args));
        // send() starts an activity, and that intent is used to build WXEntryActivity, which is
        // returned after setup.
        return Robolectric.buildActivity(WXEntryActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /**
     * player1 logs in as 10001 from ControlActivity's GMLogin button. The task dialog reports it,
     * the saved row keeps the typed password with RegType 1, and only a login event is logged,
     * with no registration. The float button singleton exists afterwards.
     */
    @Test
    public void accountLoginFromControlActivity() throws Exception {
        waitForConfig();
        ControlActivity a = Robolectric.buildActivity(ControlActivity.class).setup().get();
        a.findViewById(Res.Id(a, "GMLogin")).performClick();
        Dialog v = shown("btnLogin");
        type(v, "player1", "secret1");
        click(v, "btnLogin");
        assertEquals("10001登錄成功", latestTask());
        assertFalse(v.isShowing());
        assertEquals("10001 player1 secret1 1", user());
        assertTrue(events().contains("logEvent Platform_Login {UserId=10001}"));
        assertFalse(events().contains("CompletedRegistration"));
        Field f = FloatMenuButton.class.getDeclaredField("_this");
        f.setAccessible(true);
        assertNotNull(f.get(null));
    }

    /**
     * A guest login through the Accessor gives the game LoginData with account 10003, the saved
     * UserSign as its token, CurrencyType "2" and a 13-digit time stamp. The new guest is named
     * Guest10003 with RegType 2 and gets both a login and a registration event.
     */
    @Test
    public void guestLoginFromMainAgent() {
        waitForConfig();
        MainActivity.SetMainActivity(Robolectric.buildActivity(MainActivity.class).setup().get());
        List<LoginData> game = listen();
        Accessor.Singleton().Login();
        click(shown("btnLogin"), "btnGuest");
        waitFor(() -> game.size() > 0);
        LoginData d = game.get(0);
        String sign = Users.init().getCurrentLogin("").get("UserSign");
        assertEquals("10003 " + sign + " 2", d.GetAccountId() + " " + d.GetToken() + " " + d.GetCustomMap("CurrencyType"));
        assertTrue(d.GetTimeStamp().matches("\\d{13}"));
        assertEquals("10003 Guest10003  2", user());
        assertTrue(events().contains("Guest_Login {UserId=10003}"));
        assertTrue(events().contains("CompletedRegistration {RegistrationMethod=Guest, UserId=10003}"));
    }

    /**
     * With Facebook test account fb1, LoginActivity asks for public_profile and email and finishes
     * with result code 102. It also posts Data for 10003 and saves user FBfb1 with FBId fb1 and
     * RegType 3.
     */
    @Test
    public void facebookLoginFromLoginActivity() {
        waitForConfig();
        LoginManager.setTestAccount("fb1", "tok1");
        Bus bus = new Bus();
        EventBus.getDefault().register(bus);
        List<LoginData> game = listen();
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(shown("btnLogin"), "btnFacebook");
        waitFor(() -> a.isFinishing() && game.size() > 0);
        EventBus.getDefault().unregister(bus);
        assertEquals("logInWithReadPermissions [public_profile, email]", ShadowLog.getLogsForTag("LoginManager").get(0).msg);
        assertEquals(102, shadowOf(a).getResultCode());
        assertEquals("[10003 Facebook]", bus.got.toString());
        assertEquals("10003", game.get(0).GetAccountId());
        assertEquals("10003 FBfb1  3", user());
        assertEquals("fb1", Users.init().getCurrentLogin("").get("FBId"));
        assertTrue(events().contains("Facebook_Login {UserId=10003}"));
        assertTrue(events().contains("RegistrationMethod=Facebook"));
    }

    /**
     * Register creates account 10003 with the typed name and password, reports type UserLogin to
     * the callback and closes the screen.
     */
    @Test
    public void registerLogsTheNewAccount() {
        Dialog v = open();
        type(v, "newbie", "pw1");
        click(v, "btnRegister");
        waitFor(() -> result.size() > 0);
        assertEquals("[10003 UserLogin]", result.toString());
        assertEquals("10003 newbie pw1 1", user());
        assertTrue(events().contains("Platform_Login {UserId=10003}"));
        assertTrue(events().contains("CompletedRegistration {RegistrationMethod=Platform, UserId=10003}"));
        assertFalse(v.isShowing());
    }

    /**
     * Wechat_Callback_Status is 1 once the button has sent the auth request, and 5 once the code
     * has been accepted. Code wxcode1 becomes user WCwxcode1 with RegType 4.
     */
    @Test
    public void wechatLogin() {
        Dialog v = open();
        click(v, "btnWechat");
        assertEquals(1, GMWeixinAPI.Wechat_Callback_Status);
        assertTrue(wechatAnswers(0, "wxcode1").isFinishing());
        waitFor(() -> result.size() > 0);
        assertEquals(5, GMWeixinAPI.Wechat_Callback_Status);
        assertEquals("[10003 Wechat]", result.toString());
        assertEquals("10003 WCwxcode1  4", user());
        assertTrue(events().contains("Wechat_Login {UserId=10003}"));
        assertTrue(events().contains("RegistrationMethod=Wechat"));
        assertFalse(v.isShowing());
    }

    /**
     * For each of errCodes -2, -4 and -6, WXEntryActivity finishes and the status drops to 0. The
     * login screen stays open with the failure tip, and the callback never runs.
     */
    @Test
    public void wechatErrorsGiveUp() {
        Dialog v = open();
        click(v, "btnWechat");
        for (int err : new int[]{-2, -4, -6}) {
            // Putting the status back to 1 before each answer checks every error from the waiting
            // state.
            GMWeixinAPI.Wechat_Callback_Status = 1;
            assertTrue(wechatAnswers(err, null).isFinishing());
            assertEquals(0, GMWeixinAPI.Wechat_Callback_Status);
        }
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(Res.getString(app, "sdk_login_wechat_failed"), ShadowToast.getTextOfLatestToast());
        assertTrue(v.isShowing());
        assertTrue(result.isEmpty());
    }

    /**
     * An empty code goes on to the platform, which refuses it. The test waits for the status to
     * leave 4, then expects 3, the failure tip and the screen still open.
     */
    @Test
    public void wechatCodeThePlatformRefusesGivesUp() {
        Dialog v = open();
        click(v, "btnWechat");
        wechatAnswers(0, "");
        waitFor(() -> GMWeixinAPI.Wechat_Callback_Status != 4);
        assertEquals(3, GMWeixinAPI.Wechat_Callback_Status);
        assertEquals(Res.getString(app, "sdk_login_wechat_failed"), latestToast());
        assertTrue(v.isShowing() && result.isEmpty());
    }

    /**
     * Each refusal is read from its own toast. An empty password is refused without a loading
     * dialog. A bad password and a taken name give the server's messages. Facebook without a test
     * account reports a cancel.
     */
    @Test
    public void refusalsShowATipAndKeepTheViewOpen() {
        Dialog v = open();
        type(v, "player1", "");
        assertEquals(Res.getString(app, "sdk_login_empty"), tipAfter(v, "btnLogin"));
        assertFalse(latestDialog() instanceof ProgressDialog);
        type(v, "player1", "bad");
        assertEquals("wrong user name or password", tipAfter(v, "btnLogin"));
        assertEquals("user name taken", tipAfter(v, "btnRegister"));
        assertEquals(Res.getString(app, "sdk_login_fb_cancel"), tipAfter(v, "btnFacebook"));
        assertTrue(v.isShowing());
        assertTrue(result.isEmpty());
    }

    /**
     * With isShowPrivacy 1 the notice comes first, and no login screen exists until Agree, which
     * closes the notice and opens the login screen.
     */
    @Test
    public void privacyFirst() {
        waitForConfig();
        AppConfig.init().set("isShowPrivacy", "1");
        SDKApp.Login(Robolectric.buildActivity(MainActivity.class).setup().get(), "1", cb);
        Dialog p = shown("btnAgree");
        assertTrue(view(p, "txtPrivacy").getText().toString().startsWith("Ekiplay Privacy Notice"));
        assertNull(find("btnLogin"));
        click(p, "btnAgree");
        shown("btnLogin");
        assertFalse(p.isShowing());
    }

    /**
     * OpenRegister 0 and OpenGuest 0 hide their buttons, undisplayWechatVersion 1.2 hides WeChat,
     * and Facebook stays visible.
     */
    @Test
    public void configHidesRegisterGuestAndWechat() {
        waitForConfig();
        AppConfig.init().set("OpenRegister", "0");
        AppConfig.init().set("OpenGuest", "0");
        AppConfig.init().set("undisplayWechatVersion", "1.2");
        Dialog v = open();
        for (String b : new String[]{"btnRegister", "btnGuest", "btnWechat"})
            assertEquals(View.GONE, view(v, b).getVisibility());
        assertEquals(View.VISIBLE, view(v, "btnFacebook").getVisibility());
    }

    /**
     * After one login, a second SDKApp.Login shows the welcome screen for the saved user. In Game
     * reports 10001 again without any typing, and Switch returns to the login screen filled with
     * the saved name and password.
     */
    @Test
    public void savedLoginWelcomesBack() {
        Dialog v = open();
        type(v, "player1", "secret1");
        click(v, "btnLogin");
        waitFor(() -> result.size() == 1);
        SDKApp.Login(activity, "1", cb);
        Dialog w = shown("btnInGame");
        assertEquals("Welcome back, player1", view(w, "txtWelcome").getText().toString());
        click(w, "btnInGame");
        assertEquals("[10001 UserLogin, 10001 UserLogin]", result.toString());
        SDKApp.Login(activity, "1", cb);
        click(shown("btnInGame"), "btnSwitch");
        v = shown("btnLogin");
        assertEquals("player1 secret1", view(v, "txtUserName").getText() + " " + view(v, "txtPassword").getText());
    }

    /**
     * Setting every saved LoginTime to 1 makes the saved login expired, so Login shows the login
     * screen. After the server's reset the saved guest is refused, and the login screen opens
     * instead of the welcome.
     */
    @Test
    public void savedLoginExpiredOrRefusedOpensLoginView() {
        click(open(), "btnGuest");
        waitFor(() -> result.size() == 1);
        SQLiteDatabase db = app.openOrCreateDatabase("gmsdk.db", 0, null);
        db.execSQL("UPDATE Users SET LoginTime=1");
        db.close();
        SDKApp.Login(activity, "1", cb);
        click(shown("btnLogin"), "btnGuest");
        waitFor(() -> result.size() == 2);
        post("/test/reset", "");
        SDKApp.Login(activity, "1", cb);
        shown("btnLogin");
        assertNull(find("btnInGame"));
    }

    /**
     * Both the stored APIDomain and the class's static copy are emptied. Login then only toasts
     * the config error and shows no dialog.
     */
    @Test
    public void withoutConfigOnlyATip() throws Exception {
        waitForConfig();
        AppConfig.init().set("APIDomain", "");
        Field f = AppConfig.class.getDeclaredField("APIDomain");
        f.setAccessible(true);
        f.set(null, "");
        SDKApp.Login(Robolectric.buildActivity(MainActivity.class).setup().get(), "1", cb);
        assertEquals(Res.getString(app, "sdk_appconfig_error2"), latestToast());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }
}
