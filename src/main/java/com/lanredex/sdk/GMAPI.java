/*
 * Builds and sends the platform's account and payment requests, and builds the web payment
 * address. Every request starts from params, which adds game and channel identity and, for payment
 * calls, the logged-in user's key. Order and role fields come from AppData through putAppData, and
 * post joins the base address with the method name and turns the reply into onSuccess or onError.
 * Account calls go to the API domain and payment calls to the payment API address.
 */
package com.lanredex.sdk;

import android.content.Context;
import android.util.Log;

import com.lanredex.AppConfig;
import com.lanredex.AppData;
import com.lanredex.EnumDT;
import com.lanredex.GMInterface;
import com.lanredex.comm;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * GM平台接口(用户登录、注册、支付下单、结单、余额)
 * Every call is a form POST; the answer is {"Code":0,"Msg":"…","Data":…}. The callback runs on
 * the main thread: Code 0 → onSuccess(Data as text: an object's JSON text, else the value's
 * string form), another Code → onError(Code, Msg), no or unreadable answer → onError(-1, reason).
 */
public class GMAPI {
    /**
     * Log tag; every line logged here also carries "GMLog:".
     */
    private static final String TAG = "GMAPI";

    /** 订单字段(SDKApp.Payment 保存在 AppData)；悬浮窗充值只带后四个角色字段 */
    private static final String[] ORDER_FIELDS = {"GameOrderSN", "ItemCode", "ServerId", "RoleId", "RoleName", "RoleLevel"};

    /**
     * Used only for the device id and the locale language.
     */
    private Context mContext;

    public GMAPI(Context context) {
        mContext = context;
    }

    //region 用户接口 (APIDomain)

    //帐号登录
    public void UserLogin(String UserName, String Password, GMInterface.onResult cb) {
        // params(false): the request carries game, channel and package fields but no UserKey.
        Map<String, String> p = params(false);
        p.put("UserName", UserName);
        p.put("Password", Password);
        post(AppConfig.init().getAPIDomain(), "UserLogin", p, cb);
    }

    //帐号注册
    public void Register(String UserName, String Password, GMInterface.onResult cb) {
        Map<String, String> p = params(false);
        p.put("UserName", UserName);
        p.put("Password", Password);
        post(AppConfig.init().getAPIDomain(), "Register", p, cb);
    }

    //游客登录(一台设备一个游客帐号)
    public void GuestLogin(GMInterface.onResult cb) {
        Map<String, String> p = params(false);
        // The ANDROID_ID from comm, or "" when the device has none.
        p.put("DeviceId", comm.getDeviceId(mContext));
        post(AppConfig.init().getAPIDomain(), "GuestLogin", p, cb);
    }

    //Facebook登录
    public void FacebookLogin(String FBId, String FBToken, GMInterface.onResult cb) {
        Map<String, String> p = params(false);
        p.put("FBId", FBId);
        p.put("FBToken", FBToken);
        post(AppConfig.init().getAPIDomain(), "FacebookLogin", p, cb);
    }

    //微信登录(授权code换取平台帐号)
    public void WechatLogin(String code, GMInterface.onResult cb) {
        Map<String, String> p = params(false);
        p.put("Code", code);
        post(AppConfig.init().getAPIDomain(), "WechatLogin", p, cb);
    }

    //确认UserKey是否仍然有效
    public void GMUserStatus(String UserKey, GMInterface.onResult cb) {
        Map<String, String> p = params(false);
        p.put("UserKey", UserKey);
        post(AppConfig.init().getAPIDomain(), "GMUserStatus", p, cb);
    }
    //endregion

    //region 支付接口 (PayAPIURL)

    //支付模式(Data: 模式，"99" = 保持配置的模式)
    public void GMPaymentMode(int VipLv, long Exp, int Stage, GMInterface.onResult cb) {
        // Numbers go as decimal text, e.g. Exp 1200 gives "1200".
        Map<String, String> p = params(true);
        p.put("VipLv", String.valueOf(VipLv));
        p.put("Exp", String.valueOf(Exp));
        p.put("Stage", String.valueOf(Stage));
        post(AppConfig.init().getPayAPIURL(), "GMPaymentMode", p, cb);
    }

    //平台下单(订单资料取自 AppData；Data: OrderSN)
    public void GMPay_CreateOrder(EnumDT.ENPayTypeId payType, GMInterface.onResult cb) {
        Map<String, String> p = params(true);
        // The enum index as text, e.g. TokenPay gives "2".
        p.put("PayTypeId", String.valueOf(payType.index));
        // Starting at index 0 sends all six ORDER_FIELDS, GameOrderSN through RoleLevel, as saved
        // in AppData.
        putAppData(p, 0);
        post(AppConfig.init().getPayAPIURL(), "GMPay_CreateOrder", p, cb);
    }

    //平台结单(Data: OrderSN)
    public void GMPay_Callback(EnumDT.ENPayTypeId payType, String OrderSN, String ChannelOrderSN, String GameOrderSN, String VerifyJSON, String ServerId, String RoleId, String RoleName, String RoleLevel, GMInterface.onResult cb) {
        Map<String, String> p = params(true);
        p.put("PayTypeId", String.valueOf(payType.index));
        p.put("OrderSN", OrderSN);
        p.put("ChannelOrderSN", ChannelOrderSN);
        p.put("GameOrderSN", GameOrderSN);
        p.put("VerifyJSON", VerifyJSON);
        p.put("ServerId", ServerId);
        p.put("RoleId", RoleId);
        p.put("RoleName", RoleName);
        p.put("RoleLevel", RoleLevel);
        post(AppConfig.init().getPayAPIURL(), "GMPay_Callback", p, cb);
    }

    //查询余额(Data: 余额)
    public void getBalance(GMInterface.onResult cb) {
        // Sends only the common fields plus UserKey.
        post(AppConfig.init().getPayAPIURL(), "getBalance", params(true), cb);
    }

    //余额支付(商品与角色资料取自 AppData；Data: OrderSN)
    public void BalancePay(String GameOrderSN, GMInterface.onResult cb) {
        Map<String, String> p = params(true);
        p.put("GameOrderSN", GameOrderSN);
        // Starting at index 1 skips GameOrderSN, so the value passed in is not overwritten by
        // AppData's.
        putAppData(p, 1);
        post(AppConfig.init().getPayAPIURL(), "BalancePay", p, cb);
    }
    //endregion

    //region 支付网页网址 (PayURL)

    //网页支付：订单与用户资料
    public String BuildPayUrl() {
        return buildPayUrl(0);
    }

    //悬浮窗充值：没有游戏订单，只带用户与角色资料
    public String BuildPayUrl_FloatMenuCall() {
        // Starting at index 2 skips GameOrderSN and ItemCode.
        return buildPayUrl(2);
    }

    private String buildPayUrl(int firstField) {
        String PayURL = AppConfig.init().getPayURL();
        // With no PayURL configured the result is "" and no parameters are built.
        if (PayURL == null || PayURL.length() == 0)
            return "";
        Map<String, String> p = params(true);
        // The logged-in user id from Users, as text.
        p.put("UserId", String.valueOf(Users.init().getLoginUserId()));
        putAppData(p, firstField);
        // Only the language part of the locale, e.g. "en".
        p.put("Lang", mContext.getResources().getConfiguration().locale.getLanguage());
        // Current UTC seconds, so the URL text changes from one second to the next.
        p.put("_t", String.valueOf(comm.getUTCTimeStamp()));
        StringBuilder url = new StringBuilder(PayURL);
        // Separator choice: "pay" becomes "pay?…", "pay?a=1" becomes "pay?a=1&…", and "pay?" or
        // "pay?a=1&" get nothing added.
        if (PayURL.indexOf('?') < 0) url.append('?');
        else if (!PayURL.endsWith("?") && !PayURL.endsWith("&")) url.append('&');
        return url.append(comm.UrlEncode(p)).toString();
    }
    //endregion

    /**
     * 公共参数：GameId、ChannelId、PackageType，需要用户时加当前登录用户的 UserKey
     */
    private Map<String, String> params(boolean withUser) {
        AppConfig config = AppConfig.init();
        // LinkedHashMap keeps keys in the order they were put, so form and URL fields go out in
        // that order.
        Map<String, String> p = new LinkedHashMap<String, String>();
        p.put("GameId", config.getGameId());
        p.put("ChannelId", config.get("ChannelId"));
        p.put("PackageType", config.getPackageType());
        if (withUser)
            p.put("UserKey", Users.init().getLoginUserKey());
        return p;
    }

    //从 AppData 取订单字段(ORDER_FIELDS 自 first 起)
    private void putAppData(Map<String, String> p, int first) {
        AppData data = AppData.init();
        // first picks where in ORDER_FIELDS to start; an index past the end adds nothing.
        for (int i = first; i < ORDER_FIELDS.length; i++)
            p.put(ORDER_FIELDS[i], data.get(ORDER_FIELDS[i]));
    }

    //发送请求并解析 {"Code","Msg","Data"}
    private void post(String domain, final String name, Map<String, String> p, final GMInterface.onResult cb) {
        // The method name becomes the last path part, e.g. the API domain plus "/UserLogin".
        final String url = domain + "/" + name;
        Log.i(TAG, "GMLog:  " + name + " → " + url);
        comm.Http_POST(url, p, new GMInterface.HttpCallback() {
            @Override
            public void Result(boolean ok, String body) {
                int code = -1;
                String msg;
                Object data = null;
                // comm passes "" for a non-200 status, which becomes "network error"; an
                // exception's text is passed on as the message.
                if (!ok) {
                    msg = body == null || body.length() == 0 ? "network error" : body;
                } else {
                    try {
                        JSONObject json = new JSONObject(body);
                        // A missing or non-numeric Code throws and lands in the catch with -1; Msg
                        // and Data are optional.
                        code = json.getInt("Code");
                        msg = json.optString("Msg", "");
                        data = json.opt("Data");
                    } catch (Exception e) {
                        code = -1;
                        msg = "bad answer: " + e.getMessage();
                    }
                }
                // Network, parse and server errors all reach onError here; with a null cb they are
                // only logged.
                if (code != 0) {
                    Log.e(TAG, "GMLog:  " + name + " error " + code + ":" + msg);
                    if (cb != null) cb.onError(code, msg);
                    return;
                }
                Log.i(TAG, "GMLog:  " + name + " ok");
                // Missing Data or JSON null gives "", e.g. Data 150 gives "150".
                if (cb != null) cb.onSuccess(data == null || data == JSONObject.NULL ? "" : data.toString());
            }
        });
    }
}
