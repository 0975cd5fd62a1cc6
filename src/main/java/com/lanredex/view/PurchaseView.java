/*
 * Shows a purchase screen for one item and runs one of three payment paths: balance payment
 * through the platform API, Google Play in-app billing, or an external token app when the payment
 * mode is 3. The constructor reads order and role data from a map, shows the user's balance, wires
 * the buttons and registers every billing listener. The Google Play path creates a platform order,
 * starts a Comm_Order listener, launches the purchase, records the result and asks the platform to
 * close the order. The token path creates an order, starts the app on a looper thread and finishes
 * in onActivityResult. _OrderSN and PaymentResult are shared across these paths, and close or
 * closeAll report cancellation unless PaymentResult is true.
 */
package com.lanredex.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.lanredex.AppConfig;
import com.lanredex.EnumDT;
import com.lanredex.GMInterface;
import com.lanredex.Res;
import com.lanredex.comm;
import com.lanredex.module.dialog.GMDialog;
import com.lanredex.sdk.GMAPI;
import com.lanredex.sdk.Users;
import com.lanredex.tools.Comm_CutImage;
import com.lanredex.tools.Comm_NetWork;
import com.lanredex.tools.Comm_Order;
import com.lanredex.tools.Comm_TokenApp;
import com.lanredex.tools.GoogleBillingUtil;

import java.util.List;
import java.util.Map;

/**
 * Holds the order, role and payment state for a single purchase attempt; every callback below
 * reads or writes these fields.
 */
public class PurchaseView extends SDKBaseView {

	// 全局参数
	private String _ServerId;
	private String _RoleId;
	private String _RoleName;
	private int _RoleLevel;
	private int _VipLv;
	private long _Exp;
	private int _Stage;
	/**
	 * _ItemCode is the SKU registered with billing and matched against purchase and query results;
	 * _GameOrderSN is sent with balance payment and every order callback.
	 */
	private String _ItemCode;
	private String _GameOrderSN;

	// 控件
	private GMAPI _gmapi;
	private GMDialog _dialog;
	private GMInterface.PayCallback _cb;
	/**
	 * Platform order number, set by GMPay_CreateOrder in the Google Play and token paths and
	 * replaced by the platform's returned value on balance or token success; it is also the key
	 * for Comm_Order records.
	 */
	private String _OrderSN;
	private GoogleBillingUtil _Billing;
	/**
	 * Set true only just before a success callback and closeAll, so close and closeAll can tell a
	 * finished payment from a cancelled one.
	 */
	private boolean PaymentResult = false;
	private AppConfig _AppConfig;
	// 令牌APP支付相关定义

	private Comm_TokenApp _TokenApp;

	public PurchaseView(Context context, Map<String, Object> Info, GMInterface.PayCallback callback) {
		// The view is shown before any field is read, so the layout's controls exist when
		// InitControl fills them.
		super(context, "sdk_purchaseview", false, true);
		super.show();

		// A missing key falls back to an empty string, but a key present with a null value would
		// throw on toString.
		_GameOrderSN = Info.containsKey("GameOrderSN") ? Info.get("GameOrderSN").toString() : "";
		_ItemCode = Info.containsKey("ItemCode") ? Info.get("ItemCode").toString() : "";
		_ServerId = Info.containsKey("ServerId") ? Info.get("ServerId").toString() : "";
		_RoleId = Info.containsKey("RoleId") ? Info.get("RoleId").toString() : "";
		_RoleName = Info.containsKey("RoleName") ? Info.get("RoleName").toString() : "";
		// Numeric fields are parsed from the value's text, so "12" gives 12, an absent key gives 0
		// and non-numeric text throws NumberFormatException.
		_RoleLevel = Info.containsKey("RoleLevel") ? Integer.valueOf(Info.get("RoleLevel").toString()) : 0;
		_VipLv = Info.containsKey("VipLv") ? Integer.valueOf(Info.get("VipLv").toString()) : 0;
		// _Exp is a long but goes through Integer.valueOf, so only values within int range parse.
		_Exp = Info.containsKey("Exp") ? Integer.valueOf(Info.get("Exp").toString()) : 0;
		_Stage = Info.containsKey("Stage") ? Integer.valueOf(Info.get("Stage").toString()) : 0;
		_cb = callback;
		_dialog = new GMDialog(context);
		_gmapi = new GMAPI(context);
		_AppConfig = new AppConfig(context);
		// Fields must be set before InitBilling, because it registers _ItemCode as the only SKU.
		InitControl();
		BtnEvent();
		InitBilling();
	}

	private void InitControl() {
		// Fills the user id and name from the current login before the balance request returns.
		Map<String, String> loginuser = Users.init().getCurrentLogin("");
		getTextView("txtUserId").setText(loginuser.get("UserId"));
		getTextView("txtUserName").setText(loginuser.get("UserName"));

		// 获取余额显示
		_gmapi.getBalance(new GMInterface.onResult() {
			@Override
			public void onSuccess(final Object Data) {
				// The update is posted to the main thread before touching the view; a null result
				// leaves the balance text unchanged.
				comm.postMainThread(new GMInterface.MainTheardCallback() {
					@Override
					public void run() {
						if (Data == null) {
							return;
						}
						getTextView("txtBalance").setText(Data.toString());
					}
				});
			}

			@Override
			public void onError(int Code, String Message) {
				// Failure is only logged; the balance field keeps whatever text the layout had.
				Log.e("PurchaseView", "GMLog:  getBalance onError:" + Message);
			}
		});
	}

	private void BtnEvent() {
		// region "截图按钮事件"
		setOnClick("btnCutImg", new View.OnClickListener() {
			public void onClick(View arg0) {
				// Saves a bitmap of this view and then shows a confirmation message.
				Comm_CutImage.SaveImage(Comm_CutImage.CutBitmapFromView(_view));
				_dialog.task(Res.getString(mContext, "sdk_btn_cutimgSuccess"));
			}
		}); // endregion
		// region "GooglePlay内购按钮事件"
		setOnClick("btnGoogleplay", new View.OnClickListener() {
			public void onClick(View arg0) {
				// Every payment choice on this button needs a network connection; without one only
				// a message is shown.
				if (!Comm_NetWork.isNetworkConnected(mContext)) {
					_dialog.task(Res.getString(mContext, "NetworkError"));
					return;
				}
				Log.i("Google支付", "GMLog_初始化");
				// Payment mode 3 selects the token app; any other mode uses Google Play billing.
				if (_AppConfig.getPaymentMode() == 3) {
					// A new Comm_TokenApp is created on each click and kept in _TokenApp, which
					// the handler in TokenAppPay later uses to start the app.
					_TokenApp = new Comm_TokenApp(mContext);
					// 判断是否安装了支付平台
					if (!_TokenApp.InstallCheck()) {
						AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
						dialog.setTitle(Res.getString(mContext, "installtokenq"));
						dialog.setMessage(Res.getString(mContext, "installtoken"));
						dialog.setPositiveButton(Res.getString(mContext, "installyes"),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										TokenAppPay();
									}
								});
						dialog.setNegativeButton(Res.getString(mContext, "installno"), null);
						dialog.show();
						return;
					} else {
						TokenAppPay();
					}
				} else {
					InAppbilling();
				}
			}
		});
		// endregion
		// region "余额支付按钮事件"
		setOnClick("btnBalancePay", new View.OnClickListener() {
			public void onClick(View arg0) {
				// The loading indicator is closed in both callbacks below.
				_dialog.loading();
				_gmapi.BalancePay(_GameOrderSN, new GMInterface.onResult() {
					@Override
					public void onSuccess(final Object Data) {
						_dialog.loadingClose();
						// The returned data is the order number passed to the callback;
						// PaymentResult is set first so closeAll does not also report a
						// cancellation.
						_OrderSN = Data.toString();
						PaymentResult = true;
						_cb.onSuccess(_OrderSN);
						closeAll();
					}

					@Override
					public void onError(final int Code, final String Message) {
						_dialog.loadingClose();
						// On failure the message is shown and reported, and the view stays open
						// for another try.
						_dialog.task(Message);
						_cb.onError(Message);
					}
				});
			}
		});
		// endregion
	}

	/**
	 * 初始化内购
	 */
	private void InitBilling() {
		// Without Play Services a tip is shown and the method returns before _Billing is created
		// or any listener is set.
		if (!GoogleBillingUtil.isGooglePlayServicesAvailable(mContext)) {
			_dialog.tip(Res.getString(mContext, "sdk_purchase_nobillig"));
			return;
		}
		_Billing = GoogleBillingUtil.init();
		// Only the one item passed in is registered as an in-app SKU.
		_Billing.setInAppSKUS(new String[] { _ItemCode });
		_Billing.setOnPurchaseFinishedListener(new GoogleBillingUtil.OnPurchaseFinishedListener() {
			@Override
			public void onPurchaseSuccess(List<Purchase> purchases) {
				Log.i("OnPurchaseFinished", "GMLog_Googleplay 购买回调接口 onPurchaseSuccess");
				String OrderId = "";
				String OriginalJson = "";
				String Token = "";
				// Scans every returned purchase; if several match _ItemCode, the last match's
				// order id, JSON and token are kept.
				for (Purchase purchase : purchases) {
					Log.i("PurchaseView", "GMLog_Googleplay Sku=" + purchase.getSku());
					Log.i("PurchaseView", "GMLog_Googleplay OrderId=" + purchase.getOrderId());
					Log.i("PurchaseView", "GMLog_Googleplay _ItemCode=" + _ItemCode);
					if (purchase.getSku().equals(_ItemCode)) {
						OrderId = purchase.getOrderId();
						OriginalJson = purchase.getOriginalJson();
						Token = purchase.getPurchaseToken();
					}
				}
				// Any empty value, including the case where no purchase matched, stops here and
				// the platform order is not closed.
				if (OrderId.length() == 0 || OriginalJson.length() == 0 || Token.length() == 0) {
					Log.i("PurchaseView", "GMLog_Googleplay 檢測到訂單號或返回數據異常");
					_dialog.tip(Res.getString(mContext, "sdk_onPurchaseSuccess_error"));
					return;
				}
				// 更新订单状态
				Comm_Order.init().PurchaseSuccess(_OrderSN, OrderId, OriginalJson, Token);

				// 调用平台发起订单回调（回调数据格式：GooglePlay订单号）
				Log.i("PurchaseView", "GMLog:  GP內購 平台發起结單請求");
				// Comm_Order.PurchaseSuccess has already run, and its record is removed only when
				// the platform callback succeeds, so on failure it stays in place.
				_dialog.loading();
				// The Google Play order id is sent as the channel order number, with the original
				// JSON, the role data and the role level as text.
				_gmapi.GMPay_Callback(EnumDT.ENPayTypeId.Googleplay, _OrderSN, OrderId, _GameOrderSN, OriginalJson,
						_ServerId, _RoleId, _RoleName, String.valueOf(_RoleLevel), new GMInterface.onResult() {
							@Override
							public void onSuccess(Object Data) {
								_dialog.loadingClose();
								Log.i("PurchaseView", "GMLog:  GP內購 平台结單成功，內購支付成功");
								Comm_Order.init().Remove(_OrderSN);
								PaymentResult = true;
								_cb.onSuccess(_OrderSN);
								closeAll();
							}

							@Override
							public void onError(final int Code, final String Message) {
								Log.i("PurchaseView", "GMLog:  GP內購 平台结單失敗" + Message);
								_dialog.loadingClose();
								_dialog.tip(Message);
								_cb.onError(Message);
							}
						});

			}

			@Override
			public void onPurchaseFail(int responseCode) {
				// OK and USER_CANCELED show nothing. Any other code shows a string found by
				// appending the code, so ITEM_ALREADY_OWNED, whose value is 7, first tries a
				// consume and then reads resource sdk_GPPurchase7.
				_dialog.loadingClose();
				Log.i("OnPurchaseFinished", "GMLog_Googleplay 购买回调接口 onPurchaseFail responseCode：" + responseCode);
				switch (responseCode) {
				case BillingClient.BillingResponseCode.OK:
				case BillingClient.BillingResponseCode.USER_CANCELED:
					break;
				// An owned item tries to consume the token saved for this order, then deliberately falls
				// through to default to show its message too.
				case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
					// A consume is attempted only when a token was stored for this order; an empty
					// token skips straight to the message.
					String PurchaseToken = Comm_Order.init().getPurchaseToken(_OrderSN);
					if (PurchaseToken.length() != 0) {
						// 如果已经拥有商品，则进行商品消耗处理
						_Billing.consumeAsync(PurchaseToken);
					}
					// 继续提示错误信息
				default:
					_dialog.tip(Res.getString(mContext, "sdk_GPPurchase" + responseCode));
					break;
				}
			}

			@Override
			public void onPurchaseError() {
				// Only closes loading and logs; the user sees no message.
				_dialog.loadingClose();
				Log.i("OnPurchaseFinished", "GMLog_Googleplay 购买回调接口 onPurchaseError");
			}
		});
		_Billing.setOnQueryFinishedListener(new GoogleBillingUtil.OnQueryFinishedListener() {
			@Override
			public void onQuerySuccess(String itemType, List<SkuDetails> skuDetailsList) {
				// The query result is only logged for the matching SKU; nothing is displayed.
				_dialog.loadingClose();
				Log.i("OnQueryFinishedListener", "GMLog_Googleplay 查询回调接口 onQuerySuccess");
				for (SkuDetails sku : skuDetailsList) {
					if (sku.getSku().equals(_ItemCode)) {
						Log.i("OnQueryFinishedListener", "GMLog_Googleplay 查询回调接口 title= " + sku.getTitle());
						Log.i("OnQueryFinishedListener", "GMLog_Googleplay 查询回调接口 des= " + sku.getDescription());
						Log.i("OnQueryFinishedListener",
								"GMLog_Googleplay 查询回调接口 Rree Trial Period " + sku.getFreeTrialPeriod());
						Log.i("OnQueryFinishedListener", "GMLog_Googleplay 查询回调接口 Price " + sku.getPrice());
						Log.i("OnQueryFinishedListener", "GMLog_Googleplay 查询回调接口 Sku " + sku.getSku());
						Log.i("OnQueryFinishedListener", "GMLog_Googleplay 查询回调接口 Type " + sku.getType());
					}
				}
			}

			@Override
			public void onQueryFail(int responseCode) {
				_dialog.loadingClose();
				Log.i("OnQueryFinishedListener", "GMLog_Googleplay 查询回调接口 onQueryFail responseCode：" + responseCode);
				// DEVELOPER_ERROR is logged but not shown; other codes are shown with the code
				// appended.
				if (responseCode != BillingClient.BillingResponseCode.DEVELOPER_ERROR)
					_dialog.tip(Res.getString(mContext, "sdk_onQueryFail") + "(responseCode:" + responseCode + ")");
			}

			@Override
			public void onQueryError() {
				_dialog.loadingClose();
				Log.i("OnQueryFinishedListener", "GMLog_Googleplay 查询回调接口 onQueryError");
				_dialog.tip(Res.getString(mContext, "sdk_onQueryError"));
			}
		});
		_Billing.setOnStartSetupFinishedListener(new GoogleBillingUtil.OnStartSetupFinishedListener() {
			@Override
			public void onSetupSuccess() {
				// Setup success only closes loading; the failure callbacks below also show a tip.
				_dialog.loadingClose();
				Log.i("OnStartSetupFinished", "GMLog_Googleplay 启动结果回调接口 onSetupSuccess");
			}

			@Override
			public void onSetupFail(int responseCode) {
				_dialog.loadingClose();
				Log.i("OnStartSetupFinished", "GMLog_Googleplay 启动结果回调接口 onSetupFail responseCode：" + responseCode);
				_dialog.tip(Res.getString(mContext, "sdk_onSetupFail") + ",responseCode=" + responseCode);
			}

			@Override
			public void onSetupError() {
				_dialog.loadingClose();
				Log.i("OnStartSetupFinished", "GMLog_Googleplay 启动结果回调接口 onSetupError");
				_dialog.tip(Res.getString(mContext, "sdk_onSetupError"));
			}
		});
		_Billing.setOnConsumeResponseListener(new GoogleBillingUtil.OnConsumeResponseListener() {
			@Override
			public void onConsumeSuccess(String purchaseToken) {
				// After a consume, Comm_Order.USE marks the current order as used.
				_dialog.loadingClose();
				Log.i("ConsumeResponseListener", "GMLog_Googleplay 消耗结果回调接口 onConsumeSuccess");

				Comm_Order.init().USE(_OrderSN);
			}

			@Override
			public void onConsumeFail(int responseCode) {
				_dialog.loadingClose();
				Log.i("ConsumeResponseListener",
						"GMLog_Googleplay 消耗结果回调接口 onConsumeFail responseCode：" + responseCode);
			}
		});
		// build is called only after every listener above has been set.
		_Billing.build(mContext);
	}

	/// <summary>
	/// GooglePlay内购
	/// </summary>	
	private void InAppbilling() {
		// Loading stays open until the platform order request answers.
		_dialog.loading();
		Log.i("PurchaseView", "GMLog:  GP內購 平台發起下單請求...");
		_gmapi.GMPay_CreateOrder(EnumDT.ENPayTypeId.Googleplay, new GMInterface.onResult() {
			@Override
			public void onSuccess(final Object Data) {
				_dialog.loadingClose();
				Log.i("PurchaseView", "GMLog:  GP內購 平台下單成功，發起GP內購請求...");
				// The order number is saved before startListener and the purchase launch, because
				// the purchase callbacks read _OrderSN. mContext must be an Activity or the cast
				// below throws.
				_OrderSN = Data.toString();

				// 启动监听
				Comm_Order.init().startListener(String.valueOf(Users.init().getLoginUserId()), _ItemCode, _OrderSN,
						_GameOrderSN, _ServerId, _RoleId, _RoleName, _RoleLevel);

				//开始调用GP
				_Billing.purchaseInApp((Activity) mContext, _ItemCode);
			}

			@Override
			public void onError(int Code, String Message) {
				_dialog.loadingClose();
				// On failure no purchase is launched.
				Log.i("PurchaseView", "GMLog:  GP內購 平台下單失敗," + Message);
				_dialog.tip(Message);
			}
		});
	}

	public void TokenAppPay(){
		//支付模式为3的情况下，启动令牌App支付渠道
		Log.i("令牌App支付", "GMLog:  GM平台开始下单 ——令牌支付模式");
		_gmapi.GMPay_CreateOrder(EnumDT.ENPayTypeId.TokenPay, new GMInterface.onResult() {
			@Override
			public void onSuccess(Object oOrderSN) {
				// Saved so that onActivityResult sends this order number to the platform.
				_OrderSN = oOrderSN.toString();
				Log.i("令牌App支付", "GMLog:  GM平台下单成功 ——令牌支付模式");
				// Runs on a new thread with its own Looper; the handler made there gets one empty
				// message and calls _TokenApp.Start on that thread, and Looper.loop keeps the
				// thread running afterwards.
				new Thread(new Runnable() {
					@Override
					@SuppressLint("HandlerLeak")
					public void run() {
						// Looper.prepare must run before creating a Handler on a thread that is
						// not the main thread, otherwise the Handler constructor throws.
						Looper.prepare();
						Message msg = new Message();
						Bundle data = new Bundle();
						Handler handler = new Handler() {
							@Override
							public void handleMessage(Message msg) {
								super.handleMessage(msg);
								_TokenApp.Start(_ItemCode,_OrderSN);
							}
						};
						msg.setData(data);//为消息设置内容
						handler.sendMessage(msg); //向handler发送消息
						Looper.loop();
					}
				}).start();
			}

			@Override
			public void onError(int Code, String Message) {
				// Shows the platform's message; no token app is started.
				_dialog.loadingClose();
				_dialog.task(Message);
			}
		});
	}

	/**
	 * The callback sends the view's own _OrderSN, not the OrderSN extra read below, which is only
	 * logged.
	 */
	public void onActivityResult(int requestCode,int resultCode,Intent intent){
		// Only the token app's request code is handled, and only RESULT_OK continues. Any other result
		// leaves the order open without calling the callback.
		if(requestCode == Comm_TokenApp.TokenApp_RequestCode){
			Log.i("Control", "GMLog:  接受Ekiplay Pay回调，resultCode=" + resultCode);
			//交易成功后，请求平台结单
			if(resultCode == Activity.RESULT_OK){
				//数据处理成功
				Bundle bPayData = intent.getExtras();
				// Absent extras come back as empty strings through getString's default.
				String OrderSN = bPayData.getString("OrderSN","");
				String ChannelOrderSN = bPayData.getString("ChannelOrderSN", "");
				String OriginalJson = bPayData.getString("OriginalJson", "");
				Log.i("令牌App支付","GMLog:  收到回调:" + OrderSN + "|" + ChannelOrderSN);
				_dialog.loading(Res.getString(mContext,"GMPayCallback"));
				_gmapi.GMPay_Callback(EnumDT.ENPayTypeId.TokenPay, _OrderSN, ChannelOrderSN, _GameOrderSN, OriginalJson, _ServerId, _RoleId,
						_RoleName, String.valueOf(_RoleLevel), new GMInterface.onResult() {
							@Override
							public void onSuccess(Object oOrderSN) {
								Log.i("令牌App支付", "GMLog:  支付完成，提交回调数据到平台");
								_dialog.loadingClose();
								// The platform's returned value replaces _OrderSN before the
								// success callback.
								_OrderSN = oOrderSN.toString();
								PaymentResult = true;
								_cb.onSuccess(_OrderSN);
								closeAll();
							}

							@Override
							public void onError(int Code, String Message) {
								// On failure the message is shown and reported, and the view stays
								// open.
								_dialog.loadingClose();
								_dialog.task(Message);
								_cb.onError(Message);
							}
						});
			}
		}
	}

	@Override
	protected void close() {
		// Reports cancellation unless a success was recorded, then clears the billing listeners
		// through the static cleanListener before the base close.
		if (!PaymentResult) {
			_cb.onError("payment cancelled");
		}
		GoogleBillingUtil.cleanListener();
		super.close();
	}

	@Override
	protected void closeAll() {
		// Same sequence as close, so the success paths set PaymentResult before calling closeAll.
		if (!PaymentResult) {
			_cb.onError("payment cancelled");
		}
		GoogleBillingUtil.cleanListener();
		super.closeAll();
	}

}
