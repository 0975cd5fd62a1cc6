/*
 * Tests the analytics events EventLogs sends, reading the lines Robolectric captured under the
 * AppEventsLogger tag in the order they were logged. Each test waits for the config to be stored
 * first, and every EventLogs instance is made with init(null).
 */
package com.lanredex.sdk;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import com.lanredex.AppData;
import com.lanredex.EnumDT.ENUserType;
import com.lanredex.SdkTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

public class EventLogsTest extends SdkTestBase {
    /**
     * Keeps only each captured line's message, in logging order.
     */
    private static List<String> events() {
        return ShadowLog.getLogsForTag("AppEventsLogger").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /**
     * The install flag GMAnalysis_InApp is already 1 once the config is stored. Two calls to
     * OpenGMMainActivity still give exactly one OpenMain event.
     */
    @Test
    public void firstOpenIsRecordedOncePerInstall() {
        waitForConfig();
        assertEquals("1", AppData.init().get("GMAnalysis_InApp"));
        EventLogs.init(null).OpenGMMainActivity();
        EventLogs.init(null).OpenGMMainActivity();
        assertEquals(List.of("logEvent OpenMain"), events());
    }

    /**
     * Each of the four ENUserType values, in declaration order, gives a <Type>_Login event
     * followed by CompletedRegistration naming the same method, both for user 7.
     */
    @Test
    public void loginAndRegisterAreLoggedForEachUserType() {
        waitForConfig();
        for (ENUserType t : ENUserType.values()) {
            EventLogs.init(null).Login(t, "7");
            EventLogs.init(null).Register(t, "7");
        }
        String reg = "logEvent CompletedRegistration {RegistrationMethod=%s, UserId=7}";
        assertEquals(List.of("logEvent Platform_Login {UserId=7}", String.format(reg, "Platform"),
                "logEvent Guest_Login {UserId=7}", String.format(reg, "Guest"),
                "logEvent Facebook_Login {UserId=7}", String.format(reg, "Facebook"),
                "logEvent Wechat_Login {UserId=7}", String.format(reg, "Wechat")), events());
    }

    /**
     * A user row is saved first because InGame writes the role into AppData and onto the current
     * login row. LevelUp and Complete_Teaching both log AchievedLevel, and only the latter adds
     * Success=1. In_Game and Exit_Game carry a value of 1.0, and Payment logs a purchase whose
     * ContentId is the item.
     */
    @Test
    public void roleAndPaymentEventsCarryTheirValuesAndInGameSavesTheRole() {
        waitForConfig();
        ContentValues user = new ContentValues();
        user.put("UserName", "player1");
        Users.init().Save(user);
        EventLogs logs = EventLogs.init(null);
        logs.InGame("1", "r1", "Bob", 5);
        assertEquals("r1 Bob 5 1", String.join(" ", AppData.init().get("RoleId"), AppData.init().get("RoleName"),
                AppData.init().get("RoleLevel"), AppData.init().get("ServerId")));
        assertEquals("Bob", Users.init().getCurrentLogin("").get("RoleName"));
        assertEquals("5", Users.init().getCurrentLogin("").get("RoleLevel"));
        logs.LevelUp("1", "r1", "Bob", 6);
        logs.Complete_Teaching("1", "r1", "Bob", 6);
        logs.ExitApp("1", "r1", "Bob", 6);
        logs.Payment(new BigDecimal("6"), "USD", "item60");
        // Role parameters template: the level, then an optional extra entry placed after ServerId.
        String role = "{Level=%d, RoleId=r1, RoleName=Bob, ServerId=1%s}";
        assertEquals(List.of("logEvent In_Game 1.0 " + String.format(role, 5, ""),
                "logEvent AchievedLevel " + String.format(role, 6, ""),
                "logEvent AchievedLevel " + String.format(role, 6, ", Success=1"),
                "logEvent Exit_Game 1.0 " + String.format(role, 6, ""),
                "logPurchase 6 USD {ContentId=item60, ContentType=product, Currency=USD}"), events());
    }
}
