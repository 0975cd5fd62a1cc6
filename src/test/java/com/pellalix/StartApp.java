/*
 * Starts the app for a manual check and prints what happens. It waits for the configuration,
 * prints the API domain and version, launches MainActivity and prints the agent class and id. It
 * then registers a printing event listener before calling Init and Login, so their callbacks are
 * printed. Finally it reports whether the dialog that opens holds a user-name field.
 */
package com.pellalix;

import android.app.Dialog;

import com.lanredex.AppConfig;
import com.lanredex.Res;
import com.lanredex.SdkTestBase;
import com.pellalix.channelagent.Accessor;
import com.pellalix.channelagent.ChargeData;
import com.pellalix.channelagent.IEventListener;
import com.pellalix.channelagent.LoginData;
import com.pellalix.channelagent.PayData;
import com.pellalix.channelagent.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app under Robolectric against the stand-in GM server (SDKApp, then MainActivity) and
 * plays the game's part: a listener, Init, Login. Run it with: mvn -q test -Dtest=StartApp
 */
public class StartApp extends SdkTestBase {
    @Test
    public void start() {
        waitForConfig();
        System.out.println("config fetched: APIDomain=" + AppConfig.init().getAPIDomain() + " Version=" + AppConfig.init().getVersion());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("agent: " + Accessor.Singleton().getClass().getName() + " AgentId=" + Accessor.Singleton().AgentId());

        // The game's part.
        Accessor.Singleton().SetEventListener(new IEventListener() {
            public void onInit(String error) { System.out.println("onInit " + error); }
            public void onLogin(LoginData data) { System.out.println("onLogin " + data.GetAccountId()); }
            public void onLogout(String error) { System.out.println("onLogout " + error); }
            public void onCharge(ChargeData data) { }
            public void onPay(PayData data) { }
            public void onRequestExit() { System.out.println("onRequestExit"); }
            public void onRefreshUserInfo(UserInfo data) { }
        });
        Accessor.Singleton().Init();
        Accessor.Singleton().Login();
        // Waits for any showing dialog; the txtUserName lookup then tells the login screen apart
        // from another dialog, which is printed as it is.
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        Dialog screen = latestDialog();
        boolean login = screen.findViewById(Res.Id(activity, "txtUserName")) != null;
        System.out.println("screen opened: " + (login ? "login screen (LoginView)" : screen));
    }
}
