/*
 * Drives a payment from the game side against the ekiplay agent. start waits for config, builds
 * and registers a MainActivity, and gives the agent role data through OnUserInfoGet before any
 * Pay. pay builds a PayRequest that always has the currency name "gem". The tests then read what
 * the agent stored in AppData, such as ServerId, RoleId and ItemCode.
 */
package com.pellalix.channelagent.ekiplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanredex.AppConfig;
import com.lanredex.AppData;
import com.lanredex.SdkTestBase;
import com.lanredex.view.PaymentTest;
import com.pellalix.MainActivity;
import com.pellalix.channelagent.Accessor;
import com.pellalix.channelagent.PayRequest;
import com.pellalix.channelagent.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** The game pays: OnUserInfoGet, then Pay on the ekiplay agent. */
public class MainAgentPayTest extends SdkTestBase {
    MainActivity activity;
    Accessor agent;

    @Before
    public void start() {
        waitForConfig();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.SetMainActivity(activity);
        agent = Accessor.Singleton();
        UserInfo info = new UserInfo();
        // Zone 2 and role 77 are checked later as AppData ServerId "2" and RoleId "77", so the
        // zone id is what the agent stores as the server.
        info.SetZoneId(2);
        info.SetRoleId(77);
        info.SetRoleName("Hero");
        info.SetRoleLevel(12);
        agent.OnUserInfoGet(info);
    }

    void pay(int money, int currency, String orderId) {
        PayRequest request = new PayRequest();
        request.SetOrderId(orderId);
        request.SetMoneyAmount(money);
        request.SetCurrencyAmount(currency);
        request.SetCurrencyName("gem");
        agent.Pay(request);
    }

    @Test
    public void gamePaysWithTheTokenApp() {
        // With PaymentMode "3" the flow goes through a login, an installed token app and the
        // btnGoogleplay button; success shows as a log line under tag "TAG" that starts with "Pay
        // Success".
        AppConfig.init().set("PaymentMode", "3");
        PaymentTest.login(activity, "player1", "secret1");
        PaymentTest.installTokenApp();
        pay(4, 300, "A1003");
        PaymentTest.v(PaymentTest.open("btnGoogleplay"), "btnGoogleplay").performClick();
        PaymentTest.tokenAppPays("clzj_gp_ekiplay_yk");
        waitFor(() -> ShadowLog.getLogsForTag("TAG").stream().anyMatch(l -> l.msg.startsWith("Pay Success")));
        assertEquals("2", AppData.init().get("ServerId"));
        assertEquals("77", AppData.init().get("RoleId"));
    }

    @Test
    public void itemCodeFollowsTheMoneyAmountAndOrderId() {
        // Expected pairs, taken from the asserts: money 99 with currency 6480 gives
        // clzj_gp_ekiplay_6480, 4/300 gives "300", 19/980 on the same order A1002 gives
        // clzj_gp_ekiplay_yjk, and 5/500 gives "500". Each check reads AppData right after Pay, so
        // the code is stored before Pay returns.
        pay(99, 6480, "A1001");
        assertEquals("clzj_gp_ekiplay_6480", AppData.init().get("ItemCode"));
        pay(4, 300, "A1002");
        assertEquals("300", AppData.init().get("ItemCode"));
        pay(19, 980, "A1002");
        assertEquals("clzj_gp_ekiplay_yjk", AppData.init().get("ItemCode"));
        pay(5, 500, "A1004");
        assertEquals("500", AppData.init().get("ItemCode"));
        assertTrue(agent instanceof MainAgent);
    }
}
