/*
 * One method pairs the billing result with the token, so a single callback reports both success
 * and error.
 */
package com.privonor.android.mobile;

/**
 * Receives the outcome of {@link BillingClient#consumeAsync}: the consumed purchase token, or null on an error.
 */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
