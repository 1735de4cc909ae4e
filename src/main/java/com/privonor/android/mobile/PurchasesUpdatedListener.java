/*
 * Callback through which a billing flow reports its result and purchases.
 */
package com.privonor.android.mobile;

import java.util.List;

/**
 * Receives the outcome of {@link BillingClient#launchBillingFlow}; the list is null on an error.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
