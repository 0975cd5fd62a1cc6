// Stand-in for Google Play Billing (the billing service; not on a reachable registry): it reports
// billing available, and every purchase comes back unpaid (user cancelled) unless a test's own call
// has set a purchase with BillingClient.setTestPurchase.
// Hears the answer to BillingClient.querySkuDetailsAsync.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
