// Stand-in for Google Play Billing (the billing service; not on a reachable registry): it reports
// billing available, and every purchase comes back unpaid (user cancelled) unless a test's own call
// has set a purchase with BillingClient.setTestPurchase.
// What BillingClient.launchBillingFlow is to sell; the stand-in's answer does not depend on it.
package com.android.billingclient.api;

public class BillingFlowParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
