/*
 * Tests the database-backed key-value stores AppConfig and AppData, the Users login store and the
 * Comm_Order purchase store. It uses their public methods and also counts rows straight from their
 * tables. Every store is reached through init(), so each test relies on the base class clearing
 * the stores' static fields after the test before it.
 */
package com.lanredex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;

import com.lanredex.sdk.Users;
import com.lanredex.tools.Comm_Order;

import org.junit.Test;

import java.time.Duration;
import java.util.List;
import java.util.Map;

public class StoresTest extends SdkTestBase {
    /**
     * The key holds both a single and a double quote, so each store call and the raw count below
     * must quote them correctly to reach the same row.
     */
    private static final String KEY = "it's \"quoted\"";

    /**
     * Builds the WHERE text by hand and doubles single quotes as SQL requires, so it's becomes
     * it''s inside the literal.
     */
    private static int rows(SqliteBase db) {
        return db.Count("GMKey='" + KEY.replace("'", "''") + "'");
    }

    /**
     * Each store gets KEY written twice, the second time with a value of another type or different
     * quotes. The second write must replace the first, leaving one row per table. A key that is
     * only a prefix ("it's") or is absent reads back as an empty string.
     */
    @Test
    public void keyValueStoresRoundTripQuotedKeysAndOverwriteInPlace() {
        AppConfig config = AppConfig.init();
        AppData data = AppData.init();
        config.set(KEY, "a'b");
        data.set(KEY, 1);
        config.set(KEY, "c\"d'");
        data.set(KEY, "e'f");
        assertEquals("c\"d'", config.get(KEY));
        assertEquals("e'f", data.get(KEY));
        assertEquals("e'f", data.getAll().get(KEY));
        assertEquals(1, rows(config.getDB()));
        assertEquals(1, rows(data.getDB()));
        assertEquals("", config.get("it's"));
        assertEquals("", data.get("missing"));
    }

    /**
     * Saves the user as the newest login, then advances the main looper one second of clock so
     * that anything the save posted to the main thread has run.
     */
    private static void login(String name, int regType) {
        ContentValues user = new ContentValues();
        user.put("UserName", name);
        user.put("UserKey", "key-" + name);
        user.put("RegType", regType);
        Users.init().Save(user);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String names(List<Map<String, String>> users) {
        StringBuilder b = new StringBuilder();
        for (Map<String, String> u : users) b.append(u.get("UserName")).append(' ');
        return b.toString().trim();
    }

    /**
     * Saving o'neil again after fb makes o'neil current again without adding a second row. With
     * type 0 the list holds each name once, newest first. Type 1 keeps only o'neil's RegType, and
     * a limit of 1 keeps only the newest user.
     */
    @Test
    public void currentLoginIsTheNewestAndUserListFiltersByRegType() {
        Users users = Users.init();
        login("o'neil", 1);
        login("fb", 2);
        assertEquals("fb", users.getLoginUserName());
        login("o'neil", 1);
        assertEquals("o'neil", users.getCurrentLogin("").get("UserName"));
        assertEquals("key-o'neil", users.getLoginUserKey());
        assertEquals("o'neil fb", names(users.getUserList(0, 10)));
        assertEquals("o'neil", names(users.getUserList(1, 10)));
        assertEquals("o'neil", names(users.getUserList(0, 1)));
    }

    /**
     * Two orders are opened. Only SN1, marked paid by PurchaseSuccess, counts as abnormal, and
     * clear() leaves just that row. AbnormalOrder(0) gives the first such order, its own ID gives
     * the same map, and ID + 1 gives an empty map. Remove by OrderSN reports 1 row and empties the
     * list.
     */
    @Test
    public void paidOrderIsReplayedUntilRemovedAndClearDropsOnlyUnpaid() {
        Comm_Order orders = Comm_Order.init();
        orders.startListener("10001", "gem1", "SN1", "G1", "s1", "r1", "Role", 3);
        orders.startListener("10001", "gem2", "SN2", "G2", "s1", "r1", "Role", 3);
        assertEquals(0, orders.checkAbnormalOrder());
        orders.PurchaseSuccess("SN1", "GPA.1", "{\"orderId\":\"GPA.1\"}", "tok");
        assertEquals(1, orders.checkAbnormalOrder());
        orders.clear();
        assertEquals(1, orders.getDB().Count(null));
        Map<String, String> order = orders.AbnormalOrder(0);
        assertEquals("SN1", order.get("OrderSN"));
        assertEquals("GPA.1", order.get("ChannelOrderSN"));
        assertEquals("{\"orderId\":\"GPA.1\"}", order.get("VerifyJSON"));
        assertEquals("G1", order.get("GameOrderSN"));
        assertEquals(order, orders.AbnormalOrder(Integer.parseInt(order.get("ID"))));
        assertEquals(0, orders.AbnormalOrder(Integer.parseInt(order.get("ID")) + 1).size());
        assertEquals(1, orders.Remove("SN1"));
        assertEquals(0, orders.checkAbnormalOrder());
        assertEquals(0, orders.AbnormalOrder(0).size());
    }
}
