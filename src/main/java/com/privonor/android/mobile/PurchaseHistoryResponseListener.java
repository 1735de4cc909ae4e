/*
 * Callback for purchase history queries, receiving a result and a purchase list.
 */
package com.privonor.android.mobile;

import java.util.List;

/**
 * Receives the outcome of {@link BillingClient#queryPurchaseHistoryAsync}; the list is always null.
 */
public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<Purchase> purchaseHistoryRecords);
}
