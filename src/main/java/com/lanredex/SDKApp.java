/*
 * Boots the SDK when the process starts and serves as the game's static entry point for login,
 * payment and activity results. onCreate sets up the stored app data, config and order stores,
 * then reads three settings from manifest metadata, falling back to string resources, and hands
 * them to Init. Init decodes the Base64 key JSON into config and starts a version check. When that
 * check succeeds, AppConfigCallback sets up crash reporting, logs an in-app event and schedules a
 * forced-update check. Login and Payment replace the shared static mContext with the caller's
 * context before building any views on it, and the host activity must forward onActivityResult
 * here so Facebook and the token-app flow get their results.
 */
package com.lanredex;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.facebook.CallbackManager;
import com.lanredex.module.FloatMenuButton;
import com.lanredex.module.dialog.GMDialog;
import com.lanredex.sdk.EventLogs;
import com.lanredex.sdk.GMAPI;
import com.lanredex.sdk.Users;
import com.lanredex.tools.Comm_Bugly;
import com.lanredex.tools.Comm_Order;
import com.lanredex.tools.Comm_TokenApp;
import com.lanredex.tools.GMEncrypt;
import com.lanredex.view.LoginView;
import com.lanredex.view.PaymentView;
import com.lanredex.view.PurchaseView;
import com.lanredex.view.WelcomeView;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Subclasses Application, so onCreate runs only if the manifest names this class as the app's
 * application class; everything else here is static and relies on that startup having run.
 */
public class SDKApp extends Application {

    /**
     * Set to the base context at startup, then replaced by the context passed to Login or Payment;
     * openPaymentView, the abnormal-order handler and the forced-update check all read it at run
     * time, so they use the most recent caller's context.
     */
    public static Context mContext;
    /**
     * Recreated on every Login that gets past the APIDomain check and passed to LoginView; until
     * the first such Login it is null, and onActivityResult skips it.
     */
    public static CallbackManager FB_Callback;
    /**
     * Holds the open purchase view so onActivityResult can route token-app results to it; its own
     * callbacks set it back to null.
     */
    private static PurchaseView _PurchaseView;
    /**
     * Same role as _PurchaseView for the view used when the payment mode is 0.
     */
    private static PaymentView _PaymentView;
    /**
     * Shared store for runtime values such as AdId, ServerId and the current order fields written
     * by Payment.
     */
    private static AppData _appData;
    /**
     * Shared config store, filled from the decoded key and read for API domain, payment mode,
     * timeouts and update info.
     */
    private static AppConfig _appConfig;

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = getBaseContext();

        //SDK公用資料
        _appData = new AppData(getBaseContext());
        // getDB runs on each store here, before Init and the later callbacks read or set values in
        // it.
        _appData.getDB();
        _appConfig = new AppConfig(getBaseContext());
        _appConfig.getDB();
        //Order
        Comm_Order.init().getDB();

        // Manifest metadata wins; a null or empty value falls back to the string resource of the
        // same name, and the same pattern repeats for the next two settings.
        String sdk_gmkey = Res.getMetaData(mContext, "sdk_gmkey");
        if (sdk_gmkey == null || sdk_gmkey.length() == 0 || sdk_gmkey.equals("")) {
            sdk_gmkey = Res.getString(mContext, "sdk_gmkey");
        }
        String sdk_packagetype = Res.getMetaData(mContext, "sdk_packagetype");
        if (sdk_packagetype == null || sdk_packagetype.length() == 0 || sdk_packagetype.equals("")) {
            sdk_packagetype = Res.getString(mContext, "sdk_packagetype");
        }
        String sdk_channelid = Res.getMetaData(mContext, "sdk_channelid");
        if (sdk_channelid == null || sdk_channelid.length() == 0 || sdk_channelid.equals("")) {
            sdk_channelid = Res.getString(mContext, "sdk_channelid");
        }
        Init(sdk_gmkey, sdk_packagetype, sdk_channelid);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    /**
     * Fills in defaults, stores package type and channel in config, and starts the version check
     * that drives AppConfigCallback. For example, a missing channel becomes "1" and a missing
     * package type becomes "googleplay".
     */
    private static void Init(String gmkey, String packagetype, String channelid) {
        try {
            if (channelid == null || channelid.equals("") || channelid.length() == 0) {
                channelid = "1";
            }
            if (packagetype == null || packagetype.equals("") || packagetype.length() == 0) {
                packagetype = "googleplay";
            }
            String sdk_wxappid = Res.getMetaData(mContext, "sdk_wxappid");
            if (sdk_wxappid == null || sdk_wxappid.length() == 0 || sdk_wxappid.equals("")) {
                sdk_wxappid = Res.getString(mContext, "sdk_wxappid");
            }
            // The WeChat app id uses the same metadata-then-resource lookup as the settings read
            // in onCreate.
            AppConfig.init().setWXAppId(sdk_wxappid);
            _appConfig.set("PackageType", packagetype);
            _appConfig.set("ChannelId", channelid);
            // The ad ID arrives through a callback and is saved as AdId whenever it fires,
            // independently of the key decoding below.
            comm.getAdID(mContext, new GMInterface.AdIdCallback() {
                @Override
                public void onResult(Object adid) {
                    _appData.set("AdId", adid.toString());
                }
            });
            // A null gmkey throws here and ends in the catch below, so no version check starts; an
            // empty one only logs the resource error message.
            if (gmkey.length() != 0) {
                //解碼SDK_Key
                String sdkKeyJson = GMEncrypt.Base64Decoding(gmkey);
                JSONObject json = new JSONObject(sdkKeyJson);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    _appConfig.set(key, json.getString(key));
                }
                String GameId = json.getString("GameId");
                String ConfigURL = json.getString("ConfigURL");
                _appConfig.CheckVersion(GameId, packagetype, ConfigURL, AppConfigCallback);
            } else {
                String msg =  Res.getString(mContext, "sdk_appconfig_error1");
                Log.e("SDKApp.Init", "GMLog: " + msg);
            }
        } catch (Exception e) {
            // Any failure in Init is only logged at debug level; the app keeps starting, but
            // without a version check, so AppConfigCallback never runs.
            Log.d("GMInit", "GMLog:  Init Error:" + e.getMessage());
        }
    }

    /**
     * Runs after CheckVersion. Success sets up crash reporting, the in-app event and the update
     * check; error only logs.
     */
    private static GMInterface.AppConfigCallback AppConfigCallback = new GMInterface.AppConfigCallback() {
        @Override
        public void OnSuccess() {
            // The isConfig flag keeps crash reporting from being set up a second time if this
            // success path runs again.
            if (!Comm_Bugly.isConfig) {
                CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(mContext);
                // The game id from the decoded key is reported as the crash channel, and the
                // numeric version code as the app version.
                strategy.setAppChannel(_appConfig.getGameId());
                strategy.setAppVersion(String.valueOf(comm.getAppVersionCode(mContext)));
                strategy.setAppPackageName(mContext.getPackageName());
                strategy.setDeviceID(Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
                Comm_Bugly.initCrashReport(mContext, _appConfig.getBuglyAppId(), strategy);
            }
            EventLogs.init(mContext).InApp();
            // Scheduled only after a successful config check, because it reads the forced-update
            // info from config.
            CheckForcedUpdate();
        }

        @Override
        public void OnError() {
            String msg =  Res.getString(mContext, "sdk_appconfig_error2");
            Log.e("SDKApp.AppConfigCallback.OnError", "GMLog:" + msg);
        }
    };

    /**
     * Decides between the welcome view (valid saved session) and the login view. Both are shown on
     * the main thread, so the result reaches loginCallback later, never synchronously.
     */
    public static void Login(Context context, String ServerId, GMInterface.LoginCallback loginCallback) {
        if (context == null) {
            Log.e("SDKApp.Login", "GMLog:mContext is null,請檢查一下傳入的mContext參數是否為空");
            return;
        }
        // ServerId is stored before the checks below, so it is kept even when Login returns early.
        AppData.init().set("ServerId", ServerId);
        SDKApp.mContext = context;
        final String APIDomain = _appConfig.getAPIDomain();
        // A null, empty or literal "APIDomain" value counts as unset config; the user sees an
        // error tip and no view opens.
        if (APIDomain == null || APIDomain.equals("APIDomain") || APIDomain.length() == 0){
            GMDialog.init(context).tip(Res.getString(context, "sdk_appconfig_error2"));
            return;
        }
        FB_Callback = CallbackManager.Factory.create();
        //----------------------------------------//
        //----取得User目前的登入狀態(UserId,UserSign)----//
        //----------------------------------------//
        Map<String, String> user = Users.init().getCurrentLogin("");
        //====================================================================//
        if (user == null || user.size() <= 0 || user.get("LoginTime").length() <= 0) {
            openLoginView(context, loginCallback);
            return;
        }
        // LoginTime is in milliseconds and the timeout in seconds. For example, LoginTime
        // 1,000,000 with a timeout of 3600 gives an expiry of 4,600,000; any later current time
        // sends the user to the login view.
        long loginExpiry = Long.valueOf(user.get("LoginTime")) + (AppConfig.init().getLoginTimeout() * 1000L);
        if (loginExpiry < System.currentTimeMillis()) {
            openLoginView(context, loginCallback);
            return;
        }
        //====================================================================//
        //----------------------------------------//
        //---------取user登入狀態需重新確認---------//
        //----------------------------------------//
        GMAPI gmapi = new GMAPI(context);
        // Even an unexpired session is confirmed with the server: success shows the welcome view
        // for this user, and any error falls back to the login view.
        gmapi.GMUserStatus(user.get("UserKey"), new GMInterface.onResult() {
            @Override
            public void onSuccess(Object o) {
                openWelcomeView(context, user, loginCallback);
            }
            @Override
            public void onError(int Error_code, String Error_Msg) {
                openLoginView(context, loginCallback);
            }
        });
    }

    /**
     * Builds the welcome view on the main thread. Choosing "InGame" completes the login with the
     * saved user; any other action code returns to the login view.
     */
    private static void openWelcomeView(Context context, Map<String, String> user, GMInterface.LoginCallback loginCallback) {
        GMInterface.MainTheardCallback mainTheardCallback = new GMInterface.MainTheardCallback() {
            @Override
            public void run() {
                new WelcomeView(context, user, new GMInterface.WelcomeCallback() {
                    @Override
                    public void onAction(String ActionCode) {
                        switch (ActionCode) {
                            case "InGame":
                                // RegType is matched against each user type's index; if none
                                // matches, the type stays UserLogin. The float menu opens before
                                // loginCallback fires, and only when config sets it to 1.
                                int RegType = Integer.valueOf(user.get("RegType"));
                                EnumDT.ENUserType userType = EnumDT.ENUserType.UserLogin;
                                for (EnumDT.ENUserType ut : EnumDT.ENUserType.values()) {
                                    if (ut.index == RegType) {
                                        userType = ut;
                                        break;
                                    }
                                }
                                //開啟懸浮窗
                                if (_appConfig.getOpenFloatMenu() == 1) FloatMenuButton.init(context).show();
                                loginCallback.onSuccess(user.get("UserId"), user.get("UserSign"), userType);
                                break;
                            default:
                                openLoginView(context, loginCallback);
                                break;
                        }
                    }
                });
            }
        };
        comm.postMainThread(mainTheardCallback);
    }

    /**
     * Posts creation of the login view to the main thread, handing it the current FB_Callback and
     * the game's callback so it can report the result itself.
     */
    private static void openLoginView(Context context, GMInterface.LoginCallback loginCallback) {
        GMInterface.MainTheardCallback mainTheardCallback = new GMInterface.MainTheardCallback() {
            @Override
            public void run() {
                new LoginView(context, false, FB_Callback, loginCallback);
            }
        };
        comm.postMainThread(mainTheardCallback);
    }

    /**
     * Saves the order and role fields, replays any abnormal orders, and otherwise picks a payment
     * mode and opens the matching view.
     */
    public static void Payment(final Context context, String GameOrderSN, String ItemCode, String ServerId, String RoleId, String RoleName, int RoleLevel, final GMInterface.PayCallback payCallback, final int VipLv, final long Exp, final int Stage) {
        if (context == null) {
            Log.e("SDKApp.Payment", "GMLog:mContext is null,請檢查一下傳入的mContext參數是否為空");
            return;
        }
        // As in Login, the payment views are built on the caller's context.
        SDKApp.mContext = context;
        Log.i("SDKApp.Payment", "GMLog: GameOrderSN=" + GameOrderSN);
        Log.i("SDKApp.Payment", "GMLog: ItemCode=" + ItemCode);
        Log.i("SDKApp.Payment", "GMLog: ServerId=" + ServerId);
        Log.i("SDKApp.Payment", "GMLog: RoleId=" + RoleId);
        Log.i("SDKApp.Payment", "GMLog: RoleName=" + RoleName);
        Log.i("SDKApp.Payment", "GMLog: RoleLevel=" + RoleLevel);
        Log.i("SDKApp.Payment", "GMLog: VipLv=" + VipLv);
        Log.i("SDKApp.Payment", "GMLog: Exp=" + Exp);
        Log.i("SDKApp.Payment", "GMLog: Stage=" + Stage);
        // The same values go both into the shared AppData and into Params, which is handed to the
        // chosen payment view.
        _appData.set("GameOrderSN", GameOrderSN);
        _appData.set("ItemCode", ItemCode);
        _appData.set("ServerId", ServerId);
        _appData.set("RoleId", RoleId);
        _appData.set("RoleName", RoleName);
        _appData.set("RoleLevel", RoleLevel);
        _appData.set("VipLv", VipLv);
        _appData.set("Exp", Exp);
        _appData.set("Stage", Stage);
        //----------------------------------------//
        final Map<String, Object> Params = new HashMap<String, Object>();
        Params.put("GameOrderSN", GameOrderSN);
        Params.put("ItemCode", ItemCode);
        Params.put("ServerId", ServerId);
        Params.put("RoleId", RoleId);
        Params.put("RoleName", RoleName);
        Params.put("RoleLevel", RoleLevel);
        Params.put("VipLv", VipLv);
        Params.put("Exp", Exp);
        Params.put("Stage", Stage);
        //----------------------------------------//
        //---------檢查訂單異常並補單----------//
        //----------------------------------------//
        Comm_Order orderComm = Comm_Order.init();
        // When the order store reports abnormal orders, this call only replays them behind a
        // dialog and returns without opening a payment view, so the game has to call Payment again
        // afterwards.
        orderComm.clear();
        int AbnormalOrderCount = orderComm.checkAbnormalOrder();
        if (AbnormalOrderCount > 0) {
            Log.i("PurchaseView", "GMLog:  AbnormalOrder 發現異常訂單有：" + AbnormalOrderCount);
            GMDialog dialog = GMDialog.init(context);
            dialog.tip(Res.getString(context, "sdk_purchase_Re_Payment"));
            GMAPI gmapi = new GMAPI(context);
            // The replay chain starts from ID 0 and then continues from _ID set by each step.
            AbnormalOrder_handler(0, dialog, gmapi);
            return;
        }
        //----------------------------------------//
        if (_appConfig.getPaymentModeRuleStatus() == 1) {
            GMAPI gmapi = new GMAPI(context);
            gmapi.GMPaymentMode(VipLv, Exp, Stage, new GMInterface.onResult() {
                @Override
                public void onSuccess(Object o) {
                    // 99 or an empty result keeps the configured payment mode
                    int pMode = _appConfig.getPaymentMode();
                    if (o != null && !o.equals("")) {
                        // For example, a result of "2" opens mode 2, while "99" keeps the
                        // configured mode.
                        int i = Integer.valueOf(o.toString());
                        if (i != 99) {
                            pMode = i;
                        }
                    }
                    openPaymentView(pMode, Params, payCallback);
                }

                @Override
                public void onError(int Error_code, String Error_Msg) {
                    openPaymentView(_appConfig.getPaymentMode(), Params, payCallback);
                }
            });
        } else {
            openPaymentView(_appConfig.getPaymentMode(), Params, payCallback);
        }
    }

    /**
     * Mode 0 opens PaymentView and any other value opens PurchaseView. Both are built on the main
     * thread with mContext, and the static field is kept while the view is open.
     */
    private static void openPaymentView(int pMode, Map<String, Object> Params, GMInterface.PayCallback payCallback) {
        if (pMode != 0) {
            GMInterface.MainTheardCallback mainTheardCallback = new GMInterface.MainTheardCallback() {
                @Override
                public void run() {
                    _PurchaseView = new PurchaseView(mContext, Params, new GMInterface.PayCallback() {
                        @Override
                        public void onSuccess(String s) {
                            // Cleared before notifying the game, so onActivityResult stops routing
                            // to a finished view.
                            _PurchaseView = null;
                            payCallback.onSuccess(s);
                        }

                        @Override
                        public void onError(String s) {
                            _PurchaseView = null;
                            payCallback.onError(s);
                        }
                    });

                }
            };
            comm.postMainThread(mainTheardCallback);
        } else {
            GMInterface.MainTheardCallback mainTheardCallback = new GMInterface.MainTheardCallback() {
                @Override
                public void run() {
                    _PaymentView = new PaymentView(mContext, Params, new GMInterface.PayCallback() {
                        @Override
                        public void onSuccess(String s) {
                            _PaymentView = null;
                            payCallback.onSuccess(s);
                        }

                        @Override
                        public void onError(String s) {
                            _PaymentView = null;
                            payCallback.onError(s);
                        }
                    });

                }
            };
            comm.postMainThread(mainTheardCallback);
        }
    }

    /**
     * ID of the abnormal order handled most recently, passed on to the next round of the chain;
     * reset to 0 once no order is returned.
     */
    private static int _ID;

    /**
     * Handles one stored order per step, each after a one-second delay on the main looper. The
     * next step is started only from the network callback or the removal branch, so only one pay
     * callback is ever in flight, and the chain ends when no order comes back.
     */
    private static void AbnormalOrder_handler(int ID, GMDialog dialog, GMAPI gmapi) {
        android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());
        mHandler.postDelayed(new java.lang.Runnable() {
            public void run() {
                Map<String, String> AbnormalOrder = Comm_Order.init().AbnormalOrder(ID);
                if (AbnormalOrder == null || AbnormalOrder.size() == 0) {
                    _ID = 0;
                    dialog.tip(Res.getString(mContext, "sdk_purchase_Re_PaymentComplete"));
                    return;
                }
                Log.i("PurchaseView", "GMLog:  AbnormalOrder 開始處理訂單：" + AbnormalOrder.get("OrderSN"));
                _ID = Integer.valueOf(AbnormalOrder.get("ID"));
                int handleCount = Integer.valueOf(AbnormalOrder.get("handleCount"));
                // Orders retried five or more times are removed without another attempt. For
                // example, a count of 4 is saved as 5 and retried once more; a later round that
                // finds 5 drops the order.
                if (handleCount >= 5) {
                    Log.e("PurchaseView", "GMLog:  AbnormalOrder 發現訂單：" + AbnormalOrder.get("OrderSN") + "，補單操作超額");
                    dialog.tip(Res.getString(mContext, "sdk_purchase_Re_PaymentCountExcess"));
                    Comm_Order.init().Remove(AbnormalOrder.get("OrderSN"));
                    AbnormalOrder_handler(_ID, dialog, gmapi);
                    return;
                }
                // The count is raised before the network call, so a failed attempt still counts
                // toward the limit.
                Comm_Order.init().AddhandleCount(AbnormalOrder.get("OrderSN"), (handleCount + 1));
                //----------------------------------------//
                //訂單結單
                dialog.loading(Res.getString(mContext, "sdk_purchase_Re_Paymenting"));
                // The replay always reports the Google Play pay type, using the order,
                // verification and role fields saved with the order.
                gmapi.GMPay_Callback(EnumDT.ENPayTypeId.Googleplay, AbnormalOrder.get("OrderSN"), AbnormalOrder.get("ChannelOrderSN"), AbnormalOrder.get("GameOrderSN"), AbnormalOrder.get("VerifyJSON"), AbnormalOrder.get("ServerId"), AbnormalOrder.get("RoleId"), AbnormalOrder.get("RoleName"), AbnormalOrder.get("RoleLevel"), new GMInterface.onResult() {
                    @Override
                    public void onSuccess(Object o) {
                        dialog.loadingClose();
                        Log.i("PurchaseView", "GMLog:  AbnormalOrder 平台结单成功，內購支付成功");
                        // Only a successful close removes the order; on error it stays stored with
                        // its raised count, and the chain moves on from _ID.
                        Comm_Order.init().Remove(AbnormalOrder.get("OrderSN"));
                        AbnormalOrder_handler(_ID, dialog, gmapi);
                    }

                    @Override
                    public void onError(int Error_code, String Error_Msg) {
                        Log.e("PurchaseView", "GMLog:  AbnormalOrder 平台结单失敗" + Error_Msg);
                        dialog.loadingClose();
                        AbnormalOrder_handler(_ID, dialog, gmapi);
                    }
                });
            }
        }, 1000);
    }

    /**
     * Runs three seconds after config success on the main looper. It reads the update JSON from
     * config and, when the update is required, sends the user to the update URL.
     */
    private static void CheckForcedUpdate() {
        android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());
        mHandler.postDelayed(new Runnable() {
            public void run() {
                try {
                    String ForcedUpdateInfo = _appConfig.getForcedUpdateInfo();
                    Log.e("GMStaticConfig", "GMLog:  强制更新信息：" + ForcedUpdateInfo);
                    if(ForcedUpdateInfo == null || ForcedUpdateInfo.equals("") || ForcedUpdateInfo.length() <= 0) return;
                    JSONObject Update = new JSONObject(ForcedUpdateInfo);
                    // An isUpdateClient of 0 turns the check off.
                    if (Update.getInt("isUpdateClient") == 0) return;
                    int CurrentVersionCode = comm.getAppVersionCode(mContext);
                    // Versions up to and including the minimum are forced. For example, with a
                    // minimum of 12, version 12 is forced and version 13 returns here.
                    if (CurrentVersionCode > Update.getInt("UpdateMiniTargetVersion")) return;
                    String UpdateClientUrl = Update.getString("UpdateClientUrl");
                    //開啟瀏覽提示更新
                    comm.OpenDefaultBrowser(mContext, UpdateClientUrl);
                    //強制關閉APP
                    android.os.Process.killProcess(android.os.Process.myPid());
                    // The browser is opened first and then the process ends, so the app closes
                    // right after handing over the update URL.
                    System.exit(1);
                } catch (Exception e) {
                    // A bad or partial update JSON only logs here, and the app keeps running.
                    Log.e("GMStaticConfig", "GMLog:  强制更新发生错误：" + e.getMessage());
                }
            }
        }, 3000);
    }

    /**
     * The host activity must call this from its own onActivityResult, or the Facebook login and
     * token-app payment flows never see their results.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(FB_Callback != null) FB_Callback.onActivityResult(requestCode, resultCode, data);
        // Only the token app's request code is routed to the payment views. PurchaseView takes priority when
        // both views are set. Facebook always receives the result first, whatever the code.
        if(requestCode == Comm_TokenApp.TokenApp_RequestCode) {
            if(_PurchaseView != null) _PurchaseView.onActivityResult(requestCode, resultCode, data);
            else if(_PaymentView != null) _PaymentView.onActivityResult(requestCode, resultCode, data);
        }
    }




}
