/*
 * Callback that receives the BillingResult of a billing configuration request, with the
 * configuration given as an untyped Object.
 */
package com.privonor.android.mobile;

/**
 * Receives the outcome of {@link BillingClient#getBillingConfigAsync}; the configuration is always null.
 */
public interface BillingConfigResponseListener {
    void onBillingConfigResponse(BillingResult billingResult, Object billingConfig);
}
