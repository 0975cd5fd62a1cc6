/*
 * Wraps one Google Play BillingClient for in-app products and reports every result through four
 * static listener slots rather than return values. init hands out the one shared instance. build
 * creates the client and connects, and a successful connection queries the SKUs given to
 * setInAppSKUS. purchaseInApp looks up one SKU and launches its flow, whose outcome comes back
 * through purchasesUpdatedListener, and consumeAsync consumes a purchase token. build must run
 * first, since purchaseInApp and consumeAsync call mBillingClient, which only build assigns.
 */
package com.lanredex.tools;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The SDK's one Google Play Billing client for in-app products. Its answers go to the four
 * listeners the current pay screen has set; cleanListener drops them, so any later answer is
 * ignored.
 */
public class GoogleBillingUtil {
	private static final String TAG = "GoogleBillingUtil";
	/**
	 * Created by the first init call and then kept for the life of the process.
	 */
	private static GoogleBillingUtil _this = null;
	/**
	 * The slots are static, so a slot stays set until a later setter replaces it or cleanListener
	 * clears it. Each callback reads its slot when the answer arrives, not when the request was
	 * made.
	 */
	private static OnPurchaseFinishedListener mOnPurchaseFinishedListener;
	private static OnQueryFinishedListener mOnQueryFinishedListener;
	private static OnStartSetupFinishedListener mOnStartSetupFinishedListener;
	private static OnConsumeResponseListener mOnConsumeResponseListener;

	/**
	 * Null until build runs; later build calls reuse this client and only reconnect.
	 */
	private BillingClient mBillingClient;
	/**
	 * The SKUs queried after a successful setup; set them before build, because the query reads
	 * this array when setup succeeds.
	 */
	private String[] inAppSKUS = new String[] {};

	/**
	 * Returns the same instance on every call; only the first call creates it.
	 */
	public static GoogleBillingUtil init() {
		if (_this == null) {
			_this = new GoogleBillingUtil();
		}
		return _this;
	}

	/**
	 * Whether billing really works is answered by the connection setup (onSetupFail), so only a
	 * context to build the client on is required here.
	 */
	public static boolean isGooglePlayServicesAvailable(Context context) {
		return context != null;
	}

	/**
	 * Only the listener slots change; the client, its connection and inAppSKUS stay as they are.
	 */
	public static void cleanListener() {
		mOnPurchaseFinishedListener = null;
		mOnQueryFinishedListener = null;
		mOnStartSetupFinishedListener = null;
		mOnConsumeResponseListener = null;
	}

	/**
	 * The array itself is stored and is read when a later setup succeeds.
	 */
	public void setInAppSKUS(String[] skus) {
		inAppSKUS = skus;
	}

	public void setOnPurchaseFinishedListener(OnPurchaseFinishedListener listener) {
		mOnPurchaseFinishedListener = listener;
	}

	public void setOnQueryFinishedListener(OnQueryFinishedListener listener) {
		mOnQueryFinishedListener = listener;
	}

	public void setOnStartSetupFinishedListener(OnStartSetupFinishedListener listener) {
		mOnStartSetupFinishedListener = listener;
	}

	public void setOnConsumeResponseListener(OnConsumeResponseListener listener) {
		mOnConsumeResponseListener = listener;
	}

	/**
	 * Creates the client once, then connects; a successful setup goes on to query the in-app SKUs.
	 */
	public void build(Context context) {
		// The null check keeps a single client, so a repeated build only calls startConnection
		// again with a new state listener.
		if (mBillingClient == null) {
			// Results of launched billing flows come back only through purchasesUpdatedListener.
			// The library requires enablePendingPurchases before build.
			mBillingClient = BillingClient.newBuilder(context).setListener(purchasesUpdatedListener)
					.enablePendingPurchases().build();
		}
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				int code = billingResult.getResponseCode();
				Log.i(TAG, "GMLog: onBillingSetupFinished responseCode=" + code);
				// onSetupSuccess fires before the asynchronous SKU query starts, so it always
				// comes before any onQuery callback.
				if (code == BillingClient.BillingResponseCode.OK) {
					if (mOnStartSetupFinishedListener != null) {
						mOnStartSetupFinishedListener.onSetupSuccess();
					}
					// The query runs even when no setup listener is set.
					queryInventoryInApp();
				} else if (mOnStartSetupFinishedListener != null) {
					mOnStartSetupFinishedListener.onSetupFail(code);
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				Log.i(TAG, "GMLog: onBillingServiceDisconnected");
				if (mOnStartSetupFinishedListener != null) {
					mOnStartSetupFinishedListener.onSetupError();
				}
			}
		});
	}

	private void queryInventoryInApp() {
		// With the default empty array, the query asks for an empty SKU list.
		SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(Arrays.asList(inAppSKUS))
				.setType(BillingClient.SkuType.INAPP).build();
		mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
				// With no query listener, the answer is dropped before its code is read.
				if (mOnQueryFinishedListener == null) {
					return;
				}
				int code = billingResult.getResponseCode();
				// A non-OK code gives onQueryFail(code), OK with a null list gives onQueryError,
				// and OK with a list, which may be empty, gives onQuerySuccess with type INAPP.
				if (code != BillingClient.BillingResponseCode.OK) {
					mOnQueryFinishedListener.onQueryFail(code);
				} else if (skuDetailsList == null) {
					mOnQueryFinishedListener.onQueryError();
				} else {
					mOnQueryFinishedListener.onQuerySuccess(BillingClient.SkuType.INAPP, skuDetailsList);
				}
			}
		});
	}

	/**
	 * Looks up the SKU's details (a flow needs them), then launches the billing flow. The outcome
	 * arrives through purchasesUpdatedListener; a SKU the store does not know gives onPurchaseError.
	 */
	public void purchaseInApp(final Activity activity, final String sku) {
		SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(Collections.singletonList(sku))
				.setType(BillingClient.SkuType.INAPP).build();
		mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
				int code = billingResult.getResponseCode();
				// A failed lookup uses onPurchaseFail with the lookup's code, the same callback a
				// failed flow uses.
				if (code != BillingClient.BillingResponseCode.OK) {
					if (mOnPurchaseFinishedListener != null) {
						mOnPurchaseFinishedListener.onPurchaseFail(code);
					}
					return;
				}
				// The list is scanned for an exact SKU match. For example, asking for "gem_100"
				// when the store returns only other SKUs or an empty list falls through to
				// onPurchaseError.
				if (skuDetailsList != null) {
					for (SkuDetails details : skuDetailsList) {
						if (details.getSku().equals(sku)) {
							BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(details).build();
							mBillingClient.launchBillingFlow(activity, flowParams);
							// Returning here keeps onPurchaseError from being sent as well; the
							// flow's outcome arrives in onPurchasesUpdated.
							return;
						}
					}
				}
				Log.i(TAG, "GMLog: no SkuDetails for " + sku);
				if (mOnPurchaseFinishedListener != null) {
					mOnPurchaseFinishedListener.onPurchaseError();
				}
			}
		});
	}

	public void consumeAsync(String purchaseToken) {
		ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
		mBillingClient.consumeAsync(params, new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult billingResult, String token) {
				// With no consume listener, the answer is dropped.
				if (mOnConsumeResponseListener == null) {
					return;
				}
				// OK passes on the token the library returned; any other code goes to
				// onConsumeFail.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					mOnConsumeResponseListener.onConsumeSuccess(token);
				} else {
					mOnConsumeResponseListener.onConsumeFail(billingResult.getResponseCode());
				}
			}
		});
	}

	// OK with purchases is a success; any other answer (USER_CANCELED, ITEM_ALREADY_OWNED, …) is a
	// failure with its code.
	private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
		@Override
		public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
			int code = billingResult.getResponseCode();
			// The code is logged before the listener check, so results that arrive after
			// cleanListener still show in the log.
			Log.i(TAG, "GMLog: onPurchasesUpdated responseCode=" + code);
			if (mOnPurchaseFinishedListener == null) {
				return;
			}
			// OK with a null purchase list counts as a failure and passes OK itself as the code,
			// so the listener gets onPurchaseFail(0).
			if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
				mOnPurchaseFinishedListener.onPurchaseSuccess(purchases);
			} else {
				mOnPurchaseFinishedListener.onPurchaseFail(code);
			}
		}
	};

	/**
	 * onPurchaseFail may carry a code from the SKU lookup or from the flow, and onPurchaseError
	 * means the store returned no details for the SKU.
	 */
	public interface OnPurchaseFinishedListener {
		void onPurchaseSuccess(List<Purchase> purchases);

		void onPurchaseFail(int responseCode);

		void onPurchaseError();
	}

	/**
	 * From this class, skuType is always INAPP.
	 */
	public interface OnQueryFinishedListener {
		void onQuerySuccess(String skuType, List<SkuDetails> list);

		void onQueryFail(int responseCode);

		void onQueryError();
	}

	/**
	 * onSetupError comes from a service disconnect, not from a setup response code.
	 */
	public interface OnStartSetupFinishedListener {
		void onSetupSuccess();

		void onSetupFail(int responseCode);

		void onSetupError();
	}

	/**
	 * onConsumeSuccess receives the token as given in the library's answer.
	 */
	public interface OnConsumeResponseListener {
		void onConsumeSuccess(String purchaseToken);

		void onConsumeFail(int responseCode);
	}
}
