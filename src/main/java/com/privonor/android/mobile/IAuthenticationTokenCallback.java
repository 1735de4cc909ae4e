/*
 * Single-method callback that pairs the billing result with the authentication token it produced.
 */
package com.privonor.android.mobile;

/**
 * Receives the outcome of {@link BillingClient#getAuthenticationToken}; the token is null on an error.
 */
public interface IAuthenticationTokenCallback {
    void onAuthenticationTokenReceived(BillingResult billingResult, AuthToken authToken);
}
