// Stand-in for Google Play Billing (the billing service; not on a reachable registry): it reports
// billing available, and every purchase comes back unpaid (user cancelled) unless a test's own call
// has set a purchase with BillingClient.setTestPurchase.
// A product's store listing. The stand-in has no store: the title is the SKU, the other texts are
// empty.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String type;

    /**
     * The SDK's constructor takes the listing JSON instead.
     */
    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return sku;
    }

    public String getDescription() {
        return "";
    }

    public String getFreeTrialPeriod() {
        return "";
    }

    public String getPrice() {
        return "";
    }

    public String getType() {
        return type;
    }
}
