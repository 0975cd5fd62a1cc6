// Stand-in for Google Play Billing (the billing service; not on a reachable registry): it reports
// billing available, and every purchase comes back unpaid (user cancelled) unless a test's own call
// has set a purchase with BillingClient.setTestPurchase.
// A paid purchase. Only a test makes one (then hands it to BillingClient.setTestPurchase).
package com.android.billingclient.api;

public class Purchase {
    private final String sku;
    private final String orderId;
    private final String originalJson;
    private final String purchaseToken;

    /**
     * Unlike the SDK's, these fields aren't read from originalJson.
     */
    public Purchase(String sku, String orderId, String originalJson, String purchaseToken) {
        this.sku = sku;
        this.orderId = orderId;
        this.originalJson = originalJson;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
