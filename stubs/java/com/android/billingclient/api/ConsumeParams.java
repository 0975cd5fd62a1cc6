// Stand-in for Google Play Billing (the billing service; not on a reachable registry): it reports
// billing available, and every purchase comes back unpaid (user cancelled) unless a test's own call
// has set a purchase with BillingClient.setTestPurchase.
// What BillingClient.consumeAsync consumes: a purchase token.
package com.android.billingclient.api;

public class ConsumeParams {
    private String purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static class Builder {
        private final ConsumeParams params = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            return params;
        }
    }
}
