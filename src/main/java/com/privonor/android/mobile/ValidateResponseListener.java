/*
 * Callback for token validation, receiving the result and the purchase token.
 */
package com.privonor.android.mobile;

/**
 * Receives the outcome of {@link BillingClient#validateAsync}: the valid purchase token, or null on an error.
 */
public interface ValidateResponseListener {
    void onValidateResponse(BillingResult billingResult, String purchaseToken);
}
