/*
 * Callback that receives one BillingResult when connection setup ends.
 */
package com.privonor.android.mobile;

/**
 * Receives the outcome of {@link BillingClient#startConnection}.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
}
