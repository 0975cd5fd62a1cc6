/*
 * Drives the SDK's payment flows end to end under Robolectric. Each test logs in through the login
 * dialog, starts a payment from a ControlActivity and waits for the purchase dialog. It then
 * clicks views in that dialog and checks the strings recorded by the PayCallback, along with the
 * dialogs, toasts, started intents and order database rows that result. The static helpers share
 * the static Activity a, which v uses to resolve view ids, so start or login must set it before
 * any dialog lookup. Tests choose branches by writing PaymentMode or PaymentModeRuleStatus into
 * AppConfig, giving BillingClient a test purchase, or registering the token app's package.
 */
package com.lanredex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.lanredex.AppConfig;
import com.lanredex.AppData;
import com.lanredex.EnumDT;
import com.lanredex.GMInterface;
import com.lanredex.Res;
import com.lanredex.SDKApp;
import com.lanredex.SdkTestBase;
import com.lanredex.sdk.GMAPI;
import com.lanredex.tools.Comm_Order;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Payment against the stand-in GM server and the billing stand-in, started from ControlActivity. */
public class PaymentTest extends SdkTestBase {
    /**
     * Shared by the static helpers: v resolves every id against it, so it must point at an
     * activity of this app before any dialog is searched.
     */
    static Activity a;
    /**
     * Collects each callback outcome in order as "ok <text>" or "error <text>", so a test can
     * compare the whole sequence; a refusal followed by a close, for example, leaves two error
     * entries.
     */
    final List<String> results = new ArrayList<>();
    final GMInterface.PayCallback cb = new GMInterface.PayCallback() {
        public void onSuccess(String s) { results.add("ok " + s); }
        public void onError(String s) { results.add("error " + s); }
    };

    @Before
    public void start() {
        // Waits for the configuration first, then builds a fresh ControlActivity for each test and
        // stores it in a.
        waitForConfig();
        a = Robolectric.buildActivity(ControlActivity.class).setup().get();
    }

    /** Logs in through the SDK's login screen, as a user would. */
    public static void login(Activity act, String name, String password) {
        // One-element array so the login callback lambda can flag completion; waitFor polls it at
        // the end.
        boolean[] done = {false};
        SDKApp.Login(act, "1", (id, sign, type) -> done[0] = true);
        // Set before open so that v resolves the login dialog's ids against the activity the login
        // was started on.
        a = act;
        // Waits until a showing dialog contains btnLogin; the fields are filled only after that,
        // since earlier lookups would find no dialog.
        Dialog d = open("btnLogin");
        ((TextView) v(d, "txtUserName")).setText(name);
        ((TextView) v(d, "txtPassword")).setText(password);
        v(d, "btnLogin").performClick();
        waitFor(() -> done[0]);
    }

    public static Dialog open(String viewId) {
        // Polls until the newest dialog is showing and holds the requested view, which tells the
        // wanted screen apart from an older dialog or a progress dialog.
        waitFor(() -> latestDialog() != null && latestDialog().isShowing() && v(latestDialog(), viewId) != null);
        return latestDialog();
    }

    public static <T extends View> T v(Dialog d, String id) {
        // Maps the string id to a resource id through Res and a; the result is null when the
        // dialog has no such view, which open and the last check of
        // unfinishedOrdersAreReplayedFirst rely on.
        return d.findViewById(Res.Id(a, id));
    }

    /** The text of the next task dialog shown after the given one. */
    static String taskAfter(Dialog before) {
        // Skips the given dialog and any ProgressDialog, so it returns the text of a newer plain
        // alert, such as the tip raised after a pay click.
        waitFor(() -> latestDialog() != before && latestDialog() instanceof AlertDialog && !(latestDialog() instanceof ProgressDialog));
        return latestTask();
    }

    void pay(String item) {
        // Passes fixed game arguments with the shared cb, so every outcome lands in results; only
        // the item code differs between calls.
        SDKApp.Payment(a, "G100", item, "1", "7", "Role", 3, cb, 1, 10L, 0);
    }

    public static void installTokenApp() {
        // A bare package record under the token app's name is enough for the package manager to
        // report that app as installed.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.ekiplay.tokenapp";
        shadowOf(a.getPackageManager()).installPackage(info);
    }

    /** Plays the token app: checks what it was started with, then answers RESULT_OK. */
    public static void tokenAppPays(String item) {
        // Waits until the SDK starts an activity for a result. It checks request code 1234, the
        // target class, the item code extra and an order number starting with GM, then answers
        // RESULT_OK with channel order number T1.
        waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1234, r.requestCode);
        assertEquals("com.ekiplay.tokenapp.PayActivity", r.intent.getComponent().getClassName());
        assertEquals(item, r.intent.getStringExtra("ItemCode"));
        assertTrue(r.intent.getStringExtra("OrderSN").startsWith("GM"));
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("ChannelOrderSN", "T1"));
    }

    @Test
    public void gmPayButtonPaysFromBalance() {
        login(a, "player1", "secret1");
        a.findViewById(Res.Id(a, "GMPay")).performClick();
        Dialog view = open("btnBalancePay");
        // The balance arrives asynchronously, so the test waits for it to read 100 before checking
        // the user id and name and paying.
        waitFor(() -> ((TextView) v(view, "txtBalance")).getText().toString().equals("100"));
        assertEquals("10001", ((TextView) v(view, "txtUserId")).getText().toString());
        assertEquals("player1", ((TextView) v(view, "txtUserName")).getText().toString());
        v(view, "btnBalancePay").performClick();
        // A successful balance payment raises a tip made of the fixed success text followed by a
        // GM order number, and closes the purchase dialog.
        assertTrue(taskAfter(view).matches("支付成功，接收到的订单号：GM\\d+"));
        assertFalse(view.isShowing());
    }

    @Test
    public void payingFromAnotherActivityOpensTheViewOnIt() {
        login(a, "player1", "secret1");
        Activity other = Robolectric.buildActivity(ControlActivity.class).setup().get();
        SDKApp.Payment(other, "G100", "clzj_gp_ekiplay_60", "1", "7", "Role", 3, cb, 1, 10L, 0);
        // Unwraps the dialog's context through ContextWrapper base contexts until an Activity
        // appears, showing that the dialog is attached to the activity passed to Payment and not
        // to a.
        Context c = open("btnGoogleplay").getContext();
        while (!(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        assertSame(other, c);
    }

    @Test
    public void purchaseViewRefusalsScreenshotAndClose() {
        login(a, "player1", "secret1");
        pay("clzj_gp_ekiplay_big");
        Dialog view = open("btnBalancePay");
        v(view, "btnBalancePay").performClick();
        // The big item is refused with "not enough balance": one tip, one error callback, and the
        // dialog stays open for another choice.
        assertEquals("not enough balance", taskAfter(view));
        assertEquals(List.of("error not enough balance"), results);
        assertTrue(view.isShowing());

        // Remembered so that taskAfter waits for the screenshot tip instead of returning the
        // refusal tip again.
        Dialog before = latestDialog();
        v(view, "btnCutImg").performClick();
        assertEquals(Res.getString(a, "sdk_btn_cutimgSuccess"), taskAfter(before));
        // The screenshot must land as exactly one non-empty PNG in the app's external pictures
        // folder.
        File[] shots = a.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName().endsWith(".png") && shots[0].length() > 0);

        v(view, "btnClose").performClick();
        // Closing adds "payment cancelled" after the earlier refusal and hides the dialog.
        assertEquals(List.of("error not enough balance", "error payment cancelled"), results);
        assertFalse(view.isShowing());
    }

    @Test
    public void googlePlayUnpaidThenPaid() {
        login(a, "player1", "secret1");
        pay("clzj_gp_ekiplay_60");
        Dialog view = open("btnGoogleplay");
        // The billing stand-in answers "user cancelled" (1): no tip, the order stays unpaid.
        v(view, "btnGoogleplay").performClick();
        // The cancelled purchase leaves exactly one order row with Status 0. Idling the main
        // looper for two seconds then shows no toast, no callback and the dialog still open.
        waitFor(() -> Comm_Order.init().getDB().Count("Status=0") == 1);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(null, ShadowToast.getLatestToast());
        assertTrue(results.isEmpty() && view.isShowing());

        // With a test purchase set, the second click succeeds: that order's row is deleted, and
        // one row remains, the earlier unpaid order.
        BillingClient.setTestPurchase(new Purchase("clzj_gp_ekiplay_60", "GPA.1", "{\"orderId\":\"GPA.1\"}", "tok1"));
        v(view, "btnGoogleplay").performClick();
        waitFor(() -> !results.isEmpty());
        assertTrue(results.get(0).matches("ok GM\\d+"));
        // substring(3) strips "ok ", so "ok GM123" queries OrderSN='GM123'.
        assertEquals(0, Comm_Order.init().getDB().Count("OrderSN='" + results.get(0).substring(3) + "'"));
        assertEquals(1, Comm_Order.init().getDB().Count("1=1"));
        assertFalse(view.isShowing());
    }

    @Test
    public void tokenAppIsDownloadedThenPays() {
        // With mode 3 and no token app installed, the Google Play button first raises the install
        // prompt checked below.
        AppConfig.init().set("PaymentMode", "3");
        login(a, "player1", "secret1");
        pay("clzj_gp_ekiplay_60");
        Dialog view = open("btnGoogleplay");
        v(view, "btnGoogleplay").performClick();
        AlertDialog prompt = (AlertDialog) latestDialog();
        assertEquals(Res.getString(a, "installtoken"), latestTask());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent installer = shadowOf(a).getNextStartedActivity();
        // Removes the installer's entry from the for-result list so that tokenAppPays later finds
        // only the payment request.
        shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(4096, new File(installer.getData().getPath()).length());
        ProgressDialog progress = null;
        // The download progress is the shown ProgressDialog whose maximum is 100, and it must have
        // reached 100.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog && ((ProgressDialog) d).getMax() == 100) progress = (ProgressDialog) d;
        assertEquals(100, progress.getProgress());

        installTokenApp();   // the user installs it; the SDK notices and starts the payment
        tokenAppPays("clzj_gp_ekiplay_60");
        waitFor(() -> !results.isEmpty());
        assertTrue(results.get(0).matches("ok GM\\d+"));
        assertFalse(view.isShowing());
    }

    @Test
    public void webPayPageClosesPaid() {
        // Mode 0 makes the purchase screen a web page, whose URL must carry the user id and the
        // item code the GMPay button pays for.
        AppConfig.init().set("PaymentMode", "0");
        login(a, "player1", "secret1");
        a.findViewById(Res.Id(a, "GMPay")).performClick();
        Dialog view = open("webView");
        WebView web = v(view, "webView");
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url.startsWith(SERVER + "/pay?") && url.contains("UserId=10001") && url.contains("ItemCode=hzw_gp_ekiplay60"));
        ((PaymentView) shadowOf(web).getJavascriptInterface("Android")).ClosePay(0, "paid");
        assertTrue(taskAfter(view).startsWith("支付成功"));
        assertFalse(view.isShowing());
    }

    @Test
    public void webBridgeServesOnlyThePayHost() {
        AppConfig.init().set("PaymentMode", "0");
        login(a, "player1", "secret1");
        pay("clzj_gp_ekiplay_60");
        Dialog view = open("webView");
        WebView web = v(view, "webView");
        PaymentView bridge = (PaymentView) shadowOf(web).getJavascriptInterface("Android");
        String payUrl = shadowOf(web).getLastLoadedUrl();
        // While a page from another host is loading, OpenView and ClosePay do nothing: no
        // callback, no new dialog, and the purchase dialog stays on top.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://localhost:18083/pay", null);
        bridge.OpenView(SERVER + "/web");
        bridge.ClosePay(0, "paid");
        assertTrue(results.isEmpty() && latestDialog() == view && view.isShowing());

        // Back on the pay URL, OpenView opens a second dialog loading the given address, and
        // ClosePay with status 1 reports "User cancel" and closes the purchase dialog.
        shadowOf(web).getWebViewClient().onPageStarted(web, payUrl, null);
        bridge.OpenView(SERVER + "/web");
        Dialog browser = latestDialog();
        assertTrue(browser != view && browser.isShowing());
        assertEquals(SERVER + "/web", shadowOf((WebView) v(browser, "webView")).getLastLoadedUrl());
        bridge.ClosePay(1, "cancel");
        assertEquals("error User cancel", results.get(0));
        assertFalse(view.isShowing());

        results.clear();
        pay("clzj_gp_ekiplay_60");
        Dialog again = open("webView");
        ((ViewGroup) v(again, "webView")).getChildAt(0).performClick();   // the web view's close button
        assertEquals(List.of("error payment cancelled"), results);
        assertFalse(again.isShowing());
    }

    @Test
    public void webBridgeGooglePlayAndTokenApp() {
        AppConfig.init().set("PaymentMode", "0");
        login(a, "player1", "secret1");
        installTokenApp();
        pay("clzj_gp_ekiplay_60");
        WebView web = v(open("webView"), "webView");
        // The test purchase is for the 600 item requested through the bridge rather than the 60
        // item passed to Payment; success leaves no order rows.
        BillingClient.setTestPurchase(new Purchase("clzj_gp_ekiplay_600", "GPA.2", "{}", "tok2"));
        ((PaymentView) shadowOf(web).getJavascriptInterface("Android")).OpenGooglePlay("clzj_gp_ekiplay_600");
        waitFor(() -> !results.isEmpty());
        assertTrue(results.get(0).matches("ok GM\\d+"));
        assertEquals(0, Comm_Order.init().getDB().Count("1=1"));

        results.clear();
        pay("clzj_gp_ekiplay_60");
        web = v(open("webView"), "webView");
        ((PaymentView) shadowOf(web).getJavascriptInterface("Android")).OpenTokeAppPay("clzj_gp_ekiplay_980");
        tokenAppPays("clzj_gp_ekiplay_980");
        waitFor(() -> !results.isEmpty());
        assertTrue(results.get(0).matches("ok GM\\d+"));
    }

    @Test
    public void paymentModeRuleAsksTheServer() {
        // The rule flag makes each payment ask the server for a mode, so the third payment opens a
        // web dialog although mode 2 is configured.
        AppConfig.init().set("PaymentModeRuleStatus", "1");
        AppConfig.init().set("PaymentMode", "0");
        pay("clzj_gp_ekiplay_60");   // no user: the server refuses, the configured web pay stays
        open("webView");
        login(a, "player1", "secret1");
        pay("clzj_gp_ekiplay_60");   // VipLv 1: the server answers "99", the configured mode stays
        Dialog kept = open("webView");
        AppConfig.init().set("PaymentMode", "2");
        SDKApp.Payment(a, "G101", "clzj_gp_ekiplay_60", "1", "7", "Role", 3, cb, 8, 10L, 0);
        // Waits for a dialog other than the kept one, so that open cannot match the previous web
        // dialog.
        waitFor(() -> latestDialog() != kept);
        open("webView");   // VipLv 8: the server picks web pay (0)
    }

    @Test
    public void unfinishedOrdersAreReplayedFirst() {
        login(a, "player1", "secret1");
        AppData.init().set("ItemCode", "clzj_gp_ekiplay_60");
        String[] sn = new String[1];
        // Creates an order on the server, so that one of the three local orders below, sn[0], is
        // known there.
        new GMAPI(a).GMPay_CreateOrder(EnumDT.ENPayTypeId.Googleplay, new GMInterface.onResult() {
            public void onSuccess(Object o) { sn[0] = o.toString(); }
            public void onError(int code, String msg) { }
        });
        waitFor(() -> sn[0] != null);
        Comm_Order orders = Comm_Order.init();
        for (String s : new String[]{"GMOLD", sn[0], "GMUNPAID"}) orders.startListener("10001", "clzj_gp_ekiplay_60", s, "G1", "1", "7", "Role", 3);
        // GMOLD gets a purchase and a handle count of 5, sn[0] gets a purchase, and GMUNPAID gets
        // none.
        orders.PurchaseSuccess("GMOLD", "GPA.0", "{}", "tok0");
        orders.AddhandleCount("GMOLD", 5);
        orders.PurchaseSuccess(sn[0], "GPA.9", "{}", "tok9");
        // Before paying, the SDK replays the unfinished orders. This shows three toasts in all,
        // removes every row, makes no callback and opens no purchase screen.
        pay("clzj_gp_ekiplay_60");
        assertEquals(Res.getString(a, "sdk_purchase_Re_Payment"), latestToast());
        waitFor(() -> ShadowToast.getTextOfLatestToast().equals(Res.getString(a, "sdk_purchase_Re_PaymentComplete")));
        assertEquals(0, orders.getDB().Count("1=1"));
        // the start, one drop (GMOLD; the server's order was confirmed, not dropped) and the end
        assertTrue(ShadowToast.showedToast(Res.getString(a, "sdk_purchase_Re_PaymentCountExcess")));
        assertEquals(3, ShadowToast.shownToastCount());
        assertTrue(results.isEmpty());
        // Every shown dialog must lack both purchase-screen views, proving that no payment screen
        // opened during the replay.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertTrue(v(d, "btnBalancePay") == null && v(d, "webView") == null);
    }
}
