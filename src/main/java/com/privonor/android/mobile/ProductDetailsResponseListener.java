/*
 * Callback for product details queries, receiving a result and the list of details.
 */
package com.privonor.android.mobile;

import java.util.List;

/**
 * Receives the outcome of {@link BillingClient#queryProductDetailsAsync}; the list is null on an error.
 */
public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
