/*
 * Runs an in-app payment screen. The constructor copies the order details, loads the platform's
 * pay page in a WebView and prepares Google Play billing. The page drives the flow through the
 * JavaScript bridge named Android, and its methods act only while the WebView is still on the pay
 * page's host and scheme. A Google Play purchase creates a platform order, launches billing and,
 * on a matching purchase, submits the receipt to the platform. The token-app path creates an
 * order, starts the external app and submits its result from onActivityResult. PaymentResult
 * records success, so closing reports cancellation to the caller only when no payment completed.
 */
package com.lanredex.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.lanredex.AppConfig;
import com.lanredex.EnumDT;
import com.lanredex.GMInterface;
import com.lanredex.Res;
import com.lanredex.module.GMWebView;
import com.lanredex.module.dialog.GMDialog;
import com.lanredex.sdk.GMAPI;
import com.lanredex.sdk.Users;
import com.lanredex.tools.Comm_NetWork;
import com.lanredex.tools.Comm_Order;
import com.lanredex.tools.Comm_TokenApp;
import com.lanredex.tools.GoogleBillingUtil;

import java.util.List;
import java.util.Map;

public class PaymentView extends SDKBaseView {
    private GMDialog _dialog;
    private GMAPI _gmapi;

    private AppConfig _AppConfig;
    private GMInterface.PayCallback _cb;
    private String _ItemCode;
    private String _GameOrderSN;
    private String _ServerId;
    private String _RoleId;
    private String _RoleName;
    private int _RoleLevel;
    private GMWebView _webView;
    private Comm_TokenApp _TokenApp;
    private String _OrderSN;
    /**
     * Set to true only after a payment is confirmed; close and closeAll check it to decide whether
     * the caller gets a cancellation error.
     */
    private boolean PaymentResult = false;
    /**
     * Parsed from the first URL loaded; its host and scheme are the reference that isPayPage
     * compares against.
     */
    private Uri _PayUri;
    /**
     * Updated by the WebViewClient as each page starts and read by the bridge methods, which the
     * WebView calls on a thread other than the UI thread, hence volatile.
     */
    private volatile String _PageUrl;

    //google
    private GoogleBillingUtil _Billing;

    public PaymentView(final Context context, Map<String, Object> orderInfo, final GMInterface.PayCallback cb) {
        super(context, "sdk_paymentview",false,false);
        super.show();
        this._dialog = new GMDialog(context);
        this._gmapi = new GMAPI(context);
        this._AppConfig = AppConfig.init();
        this._cb = cb;
        // The fields are filled before OpenWebView and InitBilling because InitBilling registers
        // _ItemCode as the SKU to query. A missing key becomes an empty string or level 0, and a
        // null map leaves the fields null and 0.
        if (orderInfo != null) {
            this._GameOrderSN = orderInfo.containsKey("GameOrderSN") ? orderInfo.get("GameOrderSN").toString() : "";
            this._ItemCode = orderInfo.containsKey("ItemCode") ? orderInfo.get("ItemCode").toString() : "";
            this._ServerId = orderInfo.containsKey("ServerId") ? orderInfo.get("ServerId").toString() : "";
            this._RoleId = orderInfo.containsKey("RoleId") ? orderInfo.get("RoleId").toString() : "";
            this._RoleName = orderInfo.containsKey("RoleName") ? orderInfo.get("RoleName").toString() : "";
            // RoleLevel goes through Integer.valueOf, so a value such as "12" gives 12, while a
            // non-numeric value throws NumberFormatException out of the constructor.
            this._RoleLevel = orderInfo.containsKey("RoleLevel") ? Integer.valueOf(orderInfo.get("RoleLevel").toString()) : 0;
        }
        OpenWebView(this._gmapi.BuildPayUrl());

        InitBilling();
    }

    @JavascriptInterface
    private void OpenWebView(String strUrl) {
        this._webView = (GMWebView) _view.findViewById(Res.Id(mContext, "webView"));
        this._webView.getSettings().setJavaScriptEnabled(true);
        this._webView.requestFocusFromTouch();
        this._webView.getSettings().setDefaultTextEncodingName("utf-8");
        WebSettings webSettings = this._webView.getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setAllowFileAccess(false);
        webSettings.setSupportZoom(false);
        webSettings.setLoadWithOverviewMode(true);
        this._webView.getSettings().setJavaScriptEnabled(true);
        // Registering this object as "Android" exposes every @JavascriptInterface method of the
        // class to scripts on the loaded pages.
        this._webView.addJavascriptInterface(this, "Android");
        // The first URL is kept both as the reference Uri and as the current page, so isPayPage
        // holds until the WebView navigates elsewhere.
        this._PayUri = Uri.parse(strUrl);
        this._PageUrl = strUrl;
        this._webView.loadUrl(strUrl);
        _webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {//重写此方法表明点击网页中的链接用自己的方式去执行
                view.loadUrl(url);
                return true;//返回值是true的时候控制去WebView打开，为false调用系统浏览器或第三方浏览器
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.e("OpenWebView", "web onPageStarted");
                // Tracks every navigation, including link clicks that shouldOverrideUrlLoading
                // keeps inside this WebView, so a bridge call made from another site is seen as
                // off the pay page.
                _PageUrl = url;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {//网页加载完成调用的方法
                Log.e("OpenWebView", "web onPageFinished");
                super.onPageFinished(view, url);
            }
        });

        // The WebView's own close button tears down the whole view stack through closeAll, which
        // reports cancellation if nothing was paid.
        this._webView.setCloseListener(new GMWebView.GMWebBtnCloseListener() {

            @Override
            public void onClick() {
                closeAll();
            }
        });
    }

    /**
     * Compares scheme and host case-insensitively with the pay URL and ignores port and path. With
     * a pay URL on https and host Pay.Host, a page on https and pay.host passes, while the same
     * host over http, or any other host, fails. A null current URL, pay Uri or pay host returns
     * false.
     */
    private boolean isPayPage() {
        String url = _PageUrl;
        if (url == null || _PayUri == null || _PayUri.getHost() == null)
            return false;
        Uri uri = Uri.parse(url);
        return _PayUri.getHost().equalsIgnoreCase(uri.getHost())
                && _PayUri.getScheme() != null && _PayUri.getScheme().equalsIgnoreCase(uri.getScheme());
    }

    @JavascriptInterface
    public void OpenView(String strUrl) {
        if (!isPayPage())
            return;
        // Opens the given URL in a separate SDKBrowserView.
        new SDKBrowserView(mContext, strUrl);
    }

    @JavascriptInterface
    public void ClosePay(int result, String message) {
        if (!isPayPage())
            return;

        // Result 0 is the page's success signal. The stored order is removed from Comm_Order, and
        // PaymentResult is set before onSuccess so that closeAll does not also report a
        // cancellation. Any other value is reported as a user cancellation.
        if (result == 0) {
            Comm_Order.init().Remove(_OrderSN);
            this.PaymentResult = true;
            this._cb.onSuccess(_OrderSN);
        } else {
            this._cb.onError("User cancel");
        }

        closeAll();
    }

    @JavascriptInterface
    public void OpenTokeAppPay(String ItemCode) {
        if (!isPayPage())
            return;

        if (!Comm_NetWork.isNetworkConnected(mContext)) {
            this._dialog.task(Res.getString(mContext,"NetworkError"));
            return;
        }

        // The page's item code replaces the one from the order only when it is non-empty and the
        // app config key isSelectPackage is exactly "1"; otherwise the original item is paid for.
        if (ItemCode != null && !ItemCode.equals("") && ItemCode.length() > 0) {
            String isSelectPackage = _AppConfig.get("isSelectPackage");
            if (isSelectPackage != null && !isSelectPackage.equals("") && isSelectPackage.equals("1")) {
                this._ItemCode = ItemCode;
                Log.i("Google支付", "GMLog_ItemCode重新赋值：" + ItemCode);
            }
        }

        // When the token app is not installed, the user is asked first. Choosing yes proceeds to
        // TokenAppPay, and choosing no does nothing further.
        _TokenApp = new Comm_TokenApp(mContext);
        if (!_TokenApp.InstallCheck()) {
            new AlertDialog.Builder(mContext).setTitle(Res.getString(mContext,"installtokenq"))   //install app?
                    .setMessage(Res.getString(mContext,"installtoken"))
                    .setPositiveButton(Res.getString(mContext,"installyes"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            TokenAppPay();
                        }
                    }).setNegativeButton(Res.getString(mContext,"installno"), null).show();
        } else
            TokenAppPay();

    }

    /**
     * Creates a platform order of type TokenPay and, on success, stores its number in _OrderSN
     * before starting the token app, because onActivityResult later submits the callback with
     * _OrderSN. Order creation failures are shown to the user.
     */
    public void TokenAppPay() {
        Log.i("令牌App支付", "GMLog:  GM平台开始下单 ——令牌支付模式");
        _gmapi.GMPay_CreateOrder(EnumDT.ENPayTypeId.TokenPay, new GMInterface.onResult() {
            @Override
            public void onSuccess(Object res) {
                _OrderSN = res.toString();
                Log.i("令牌App支付", "GMLog:  GM平台下单成功 ——令牌支付模式");

                // Starts a thread with its own Looper. The Handler created after Looper.prepare is
                // bound to that looper, so _TokenApp.Start runs on this thread once loop()
                // dispatches the message. The empty Bundle carries no data.
                new Thread(new Runnable() {
                    @Override
                    @SuppressLint("HandlerLeak")
                    public void run() {
                        Looper.prepare();
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        Handler handler = new Handler() {
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                _TokenApp.Start(_ItemCode, _OrderSN);
                            }
                        };
                        msg.setData(data);
                        handler.sendMessage(msg);
                        Looper.loop();
                    }
                }).start();
            }

            @Override
            public void onError(int code, String msg) {
                _dialog.task(msg);
            }
        });
    }

    @JavascriptInterface
    public void OpenGooglePlay(String ItemCode) {
        if (!isPayPage())
            return;
        this._dialog.loading();
        Log.i("PurchaseView", "GMLog:  GP內購 平台發起下單請求...");
        // The chosen item code overwrites _ItemCode, so the purchase listener matches Play
        // purchases against it.
        this._ItemCode = ItemCode;

        this._gmapi.GMPay_CreateOrder(EnumDT.ENPayTypeId.Googleplay, new GMInterface.onResult() {

            @Override
            public void onSuccess(Object res) {
                _dialog.loadingClose();
                Log.i("PurchaseView", "GMLog:  GP內購 平台下單成功，發起GP內購請求...");
                _OrderSN = res.toString();

                // Comm_Order's listener is started with the user id and role data before billing
                // is launched. mContext must be an Activity for the cast passed to purchaseInApp.
                Comm_Order.init().startListener(String.valueOf(Users.init().getLoginUserId()), _ItemCode, _OrderSN, _GameOrderSN, _ServerId, _RoleId, _RoleName, _RoleLevel);
                _Billing.purchaseInApp((Activity) mContext, _ItemCode);   //发起內购
            }

            @Override
            public void onError(int code, String msg) {
                _dialog.loadingClose();
                Log.i("PurchaseView", "GMLog:  GP內購 平台下單失敗," + msg);
                _dialog.tip(msg);
            }
        });
    }

    private void InitBilling() {

        // If Play services are missing, a tip is shown and no billing listeners are registered.
        if (!GoogleBillingUtil.isGooglePlayServicesAvailable(this.mContext)) {
            this._dialog.tip(Res.getString(mContext,"sdk_purchase_nobillig"));
            return;
        }
        this._Billing = GoogleBillingUtil.init();
        // Only the item code known at construction time is registered as the in-app SKU.
        _Billing.setInAppSKUS(new String[]{this._ItemCode});

        this._Billing.setOnPurchaseFinishedListener(new GoogleBillingUtil.OnPurchaseFinishedListener() {

            @Override
            public void onPurchaseSuccess(List<Purchase> purchases) {

                Log.i("OnPurchaseFinished", "GMLog_Googleplay 购买回调接口 onPurchaseSuccess");
                String orderId = "";
                String originalJson = "";
                String token = "";
                // Of the returned purchases, the last one whose SKU equals _ItemCode supplies the
                // order id, JSON and token. If none match, all three stay empty.
                for (Purchase purchase : purchases) {
                    Log.i("PurchaseView", "GMLog_Googleplay Sku=" + purchase.getSku());
                    Log.i("PurchaseView", "GMLog_Googleplay OrderId=" + purchase.getOrderId());
                    Log.i("PurchaseView", "GMLog_Googleplay _ItemCode=" + _ItemCode);
                    if (purchase.getSku().equals(_ItemCode)) {
                        orderId = purchase.getOrderId();
                        originalJson = purchase.getOriginalJson();
                        token = purchase.getPurchaseToken();
                    }
                }

                // All three values must be non-empty before the purchase is handed to Comm_Order
                // under _OrderSN and submitted to the platform. Otherwise an error tip is shown
                // and nothing is submitted.
                if (orderId.length() != 0 && originalJson.length() != 0 && token.length() != 0) {

                    Comm_Order.init().PurchaseSuccess(_OrderSN, orderId, originalJson, token);

                    Log.i("PurchaseView", "GMLog:  GP內購 平台發起结单請求");
                    _dialog.loading();
                    _gmapi.GMPay_Callback(EnumDT.ENPayTypeId.Googleplay, _OrderSN, orderId, _GameOrderSN, originalJson, _ServerId, _RoleId, _RoleName, String.valueOf(_RoleLevel), new GMInterface.onResult() {

                        @Override
                        public void onSuccess(Object res) {
                            _dialog.loadingClose();
                            Log.i("PurchaseView", "GMLog:  GP內購 平台结单成功，內購支付成功");
                            // On confirmation, the stored order is removed and PaymentResult is
                            // set before onSuccess and closeAll, so closing reports no
                            // cancellation.
                            Comm_Order.init().Remove(_OrderSN);
                            PaymentResult = true;
                            _cb.onSuccess(_OrderSN);
                            closeAll();
                        }

                        @Override
                        public void onError(int code, String msg) {
                            Log.i("PurchaseView", "GMLog:  GP內購 平台结单失敗" + msg);
                            _dialog.loadingClose();
                            _dialog.tip(msg);
                            // On a failed submission the view stays open and the caller receives
                            // onError.
                            _cb.onError(msg);
                        }
                    });
                } else {
                    Log.i("PurchaseView", "GMLog_Googleplay 檢測到訂單號或返回數據異常");
                    _dialog.tip(Res.getString(mContext,"sdk_onPurchaseSuccess_error"));
                }

            }

            @Override
            public void onPurchaseFail(int responseCode) {
                _dialog.loadingClose();
                Log.i("OnPurchaseFinished", "GMLog_Googleplay 购买回调接口 onPurchaseFail responseCode：" + responseCode);
                // ITEM_ALREADY_OWNED (7) asks Comm_Order for the token held under _OrderSN,
                // consumes it when non-empty and shows the message keyed "sdk_GPPurchase7". OK and
                // USER_CANCELED show nothing. Every other code shows a message keyed the same way,
                // so code 3 uses "sdk_GPPurchase3".
                switch (responseCode) {
                    case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                        //消耗 內購 商品
                        String token = Comm_Order.init().getPurchaseToken(_OrderSN);
                        if (token.length() != 0) {
                            _Billing.consumeAsync(token);
                        }

                        _dialog.tip(Res.getString(mContext,"sdk_GPPurchase" + responseCode));
                        break;
                    case BillingClient.BillingResponseCode.OK:
                        break;
                    case BillingClient.BillingResponseCode.USER_CANCELED:

                        break;
                    default:
                        _dialog.tip(Res.getString(mContext,"sdk_GPPurchase" + responseCode));
                        break;
                }
            }

            @Override
            public void onPurchaseError() {
                _dialog.loadingClose();
                Log.i("OnPurchaseFinished", "GMLog_Googleplay 购买回调接口 onPurchaseError");
            }

        });

        this._Billing.setOnQueryFinishedListener(new GoogleBillingUtil.OnQueryFinishedListener() {

            @Override
            public void onQuerySuccess(String skuType, List<SkuDetails> skuDetailsList) {
                _dialog.loadingClose();
                Log.i("OnQueryFinishedListener", "GMLog_Googleplay 查询回调接口 onQuerySuccess");

                // Only the details of the SKU equal to _ItemCode are logged; nothing else is done
                // with them.
                for (SkuDetails skuDetail : skuDetailsList) {
                    if (!skuDetail.getSku().equals(_ItemCode))
                        continue;

                    Log.i("OnQueryFinishedListener", "GMLog_Googleplay 查询回调接口 title= " + skuDetail.getTitle());
                    Log.i("OnQueryFinishedListener", "GMLog_Googleplay 查询回调接口 des= " + skuDetail.getDescription());
                    Log.i("OnQueryFinishedListener", "GMLog_Googleplay 查询回调接口 Rree Trial Period " + skuDetail.getFreeTrialPeriod());
                    Log.i("OnQueryFinishedListener", "GMLog_Googleplay 查询回调接口 Price " + skuDetail.getPrice());
                    Log.i("OnQueryFinishedListener", "GMLog_Googleplay 查询回调接口 Sku " + skuDetail.getSku());
                    Log.i("OnQueryFinishedListener", "GMLog_Googleplay 查询回调接口 Type " + skuDetail.getType());
                }
            }

            @Override
            public void onQueryFail(int responseCode) {
                _dialog.loadingClose();
                Log.i("OnQueryFinishedListener", "GMLog_Googleplay 查询回调接口 onQueryFail responseCode：" + responseCode);

                // DEVELOPER_ERROR is silent; any other code shows a tip with the response code
                // appended.
                switch (responseCode) {
                    case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                        break;
                    default:
                        _dialog.tip(Res.getString(mContext,"sdk_onQueryFail") + "(responseCode:" + responseCode + ")");
                        break;
                }

            }

            @Override
            public void onQueryError() {
                _dialog.loadingClose();
                Log.i("OnQueryFinishedListener", "GMLog_Googleplay 查询回调接口 onQueryError");
                _dialog.tip(Res.getString(mContext,"sdk_onQueryError"));
            }

        });

        // Setup results close the loading indicator, and failures and errors also show a tip.
        this._Billing.setOnStartSetupFinishedListener(new GoogleBillingUtil.OnStartSetupFinishedListener() {

            @Override
            public void onSetupSuccess() {
                _dialog.loadingClose();
                Log.i("OnStartSetupFinished", "GMLog_Googleplay 启动结果回调接口 onSetupSuccess");
            }

            @Override
            public void onSetupFail(int responseCode) {
                _dialog.loadingClose();
                Log.i("OnStartSetupFinished", "GMLog_Googleplay 启动结果回调接口 onSetupFail responseCode：" + responseCode);
                _dialog.tip(Res.getString(mContext,"sdk_onSetupFail") + ",responseCode=" + responseCode);
            }

            @Override
            public void onSetupError() {
                _dialog.loadingClose();
                Log.i("OnStartSetupFinished", "GMLog_Googleplay 启动结果回调接口 onSetupError");
                _dialog.tip(Res.getString(mContext,"sdk_onSetupError"));
            }

        });

        this._Billing.setOnConsumeResponseListener(new GoogleBillingUtil.OnConsumeResponseListener() {

            @Override
            public void onConsumeSuccess(String token) {
                _dialog.loadingClose();
                Log.i("ConsumeResponseListener", "GMLog_Googleplay 消耗结果回调接口 onConsumeSuccess");
                // A successful consume is reported to Comm_Order through USE for the current
                // _OrderSN.
                Comm_Order.init().USE(_OrderSN);
            }

            @Override
            public void onConsumeFail(int responseCode) {
                _dialog.loadingClose();
                Log.i("ConsumeResponseListener", "GMLog_Googleplay 消耗结果回调接口 onConsumeFail responseCode：" + responseCode);
            }

        });

        // build runs last, so every listener above is registered before the billing client starts
        // reporting.
        this._Billing.build(mContext);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the token app's request code is handled, and only RESULT_OK results are submitted;
        // other results are ignored. data must be non-null here because its extras are read
        // directly.
        if (requestCode == Comm_TokenApp.TokenApp_RequestCode) {
            Log.i("Control", "GMLog:  接受Ekiplay Pay回调，resultCode=" + resultCode);
            if (resultCode == Activity.RESULT_OK) {

                Bundle bundle = data.getExtras();
                String OrderSN = bundle.getString("OrderSN", "");
                String ChannelOrderSN = bundle.getString("ChannelOrderSN", "");
                String OriginalJson = bundle.getString("OriginalJson", "");

                Log.i("令牌App支付", "GMLog:  收到回调:" + OrderSN + "|" + ChannelOrderSN);

                _dialog.loading(Res.getString(mContext,"GMPayCallback"));
                // The callback is sent with the stored _OrderSN, and the OrderSN from the extras
                // is only logged. On success, _OrderSN is replaced by the platform's response
                // before it is passed to onSuccess.
                _gmapi.GMPay_Callback(EnumDT.ENPayTypeId.TokenPay, _OrderSN, ChannelOrderSN, _GameOrderSN, OriginalJson, _ServerId, _RoleId, _RoleName, String.valueOf(_RoleLevel), new GMInterface.onResult() {

                    @Override
                    public void onSuccess(Object res) {
                        Log.i("令牌App支付", "GMLog:  支付完成，提交回调数据到平台");
                        _dialog.loadingClose();
                        _OrderSN = res.toString();
                        PaymentResult = true;
                        _cb.onSuccess(_OrderSN);
                        closeAll();
                    }

                    @Override
                    public void onError(int code, String msg) {
                        _dialog.loadingClose();
                        _dialog.task(msg);
                        _cb.onError(msg);
                    }
                });
            }
        }
    }

    @Override
    protected void close() {
        // Reports "payment cancelled" unless a payment succeeded, then clears the billing
        // listeners that InitBilling registered.
        if(!this.PaymentResult)
            this._cb.onError("payment cancelled");

        GoogleBillingUtil.cleanListener();
        super.close();
    }

    @Override
    protected void closeAll() {
        if(!this.PaymentResult)
            this._cb.onError("payment cancelled");

        GoogleBillingUtil.cleanListener();
        super.closeAll();
    }
}
