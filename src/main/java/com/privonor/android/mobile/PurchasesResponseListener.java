/*
 * Callback for purchase queries, receiving a result and the purchases found.
 */
package com.privonor.android.mobile;

import java.util.List;

/**
 * Receives the outcome of {@link BillingClient#queryPurchasesAsync}; the list is null on an error.
 */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
