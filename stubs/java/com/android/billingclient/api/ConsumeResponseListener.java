// Stand-in for Google Play Billing (the billing service; not on a reachable registry): it reports
// billing available, and every purchase comes back unpaid (user cancelled) unless a test's own call
// has set a purchase with BillingClient.setTestPurchase.
// Hears the answer to BillingClient.consumeAsync.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
