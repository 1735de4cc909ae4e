package com.privonor.android.mobile;

/**
 * Parameters of {@link BillingClient#getBillingConfigAsync}, which is not supported.
 */
public final class GetBillingConfigParams {
}
