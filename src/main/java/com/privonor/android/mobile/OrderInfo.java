/*
 * Bundles, immutably, the store order id, its access token, the SKU and the caller-supplied
 * identifiers that a billing flow copies onto the purchase it produces. All fields are set once in
 * the package-private constructor and read directly.
 */
package com.privonor.android.mobile;

import com.privonor.android.payments.data.AccessToken;

/**
 * An order created in the store for a billing flow, with what the flow passes on to its purchase.
 */
final class OrderInfo {
    public final int orderId;
    public final AccessToken accessToken;
    public final NonEmptyString skuNe;
    /**
     * Nothing here checks these four strings, so each may be null.
     */
    public final String developerPayload;
    public final String externalTransactionId;
    public final String obfuscatedAccountId;
    public final String obfuscatedProfileId;

    OrderInfo(int orderId, AccessToken accessToken, NonEmptyString skuNe, String developerPayload,
              String externalTransactionId, String obfuscatedAccountId, String obfuscatedProfileId) {
        this.orderId = orderId;
        this.accessToken = accessToken;
        this.skuNe = skuNe;
        this.developerPayload = developerPayload;
        this.externalTransactionId = externalTransactionId;
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.obfuscatedProfileId = obfuscatedProfileId;
    }
}
