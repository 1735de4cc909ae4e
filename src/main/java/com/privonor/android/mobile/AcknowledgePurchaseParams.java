package com.privonor.android.mobile;

/**
 * Parameters of {@link BillingClient#acknowledgePurchase}, which is not supported.
 */
public final class AcknowledgePurchaseParams {
}
