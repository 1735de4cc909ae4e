package com.privonor.android.mobile;

/**
 * Parameters of {@link BillingClient#queryPurchaseHistoryAsync}, which is not supported.
 */
public final class QueryPurchaseHistoryParams {
}
