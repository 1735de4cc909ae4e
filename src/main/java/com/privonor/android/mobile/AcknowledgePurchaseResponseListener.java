/*
 * Callback through which acknowledgePurchase hands back a single BillingResult, with no purchase
 * data.
 */
package com.privonor.android.mobile;

/**
 * Receives the outcome of {@link BillingClient#acknowledgePurchase}.
 */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
