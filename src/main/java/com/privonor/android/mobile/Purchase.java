/*
 * Represents a purchase as a JSON object that is both its storage and the string returned by
 * getOriginalJson; the getters read fields back with optString. Only the static factories build
 * purchases. They compress the SKU and the original order id into a token through
 * DecodedPurchaseTokenPrivonor and keep the invoice id separately under "invoiceId". A failure in
 * either the token encoding or the JSON building comes back as a BillingResult on the left.
 */
package com.privonor.android.mobile;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * A purchase of one unit of a product. Its token names the product and the order behind it, so
 * that {@link BillingClient#consumeAsync} and {@link BillingClient#validateAsync} accept it.
 */
public final class Purchase {

    private final JSONObject json;

    private Purchase(JSONObject json) { this.json = json; }

    /**
     * optString without a fallback gives "" for a missing key. The getters below pass null, so
     * absent optional fields read as null.
     */
    public String getPurchaseToken() { return json.optString("purchaseToken"); }

    /**
     * Always a one-element list, holding "" when no product id was stored.
     */
    public List<String> getProducts() { return Collections.singletonList(json.optString("productId")); }

    public String getOrderId() { return json.optString("orderId"); }

    public String getDeveloperPayload() { return json.optString("developerPayload", null); }

    public String getObfuscatedAccountId() { return json.optString("obfuscatedAccountId", null); }

    public String getObfuscatedProfileId() { return json.optString("obfuscatedProfileId", null); }

    public String getOriginalJson() { return json.toString(); }

    @Override
    public String toString() { return "Purchase. Json: " + json; }

    /**
     * Creates the purchase of a finished payment; <code>purchaseToken</code> is the invoice id.
     */
    static Either<BillingResult, Purchase> createFromPrivonorPaymentStatus(
            NonEmptyString sku, String orderId, String purchaseToken, String originalOrderId,
            String developerPayload, String externalTransactionId, String obfuscatedAccountId, String obfuscatedProfileId) {
        // Plain delegation: a purchase built from a payment status has the same fields as any
        // other.
        return createForPrivonor(sku, orderId, purchaseToken, originalOrderId, developerPayload,
                externalTransactionId, obfuscatedAccountId, obfuscatedProfileId);
    }

    /**
     * Creates a purchase whose token encodes the SKU and the original order id. The invoice id
     * (<code>purchaseToken</code>) is kept in the JSON.
     */
    static Either<BillingResult, Purchase> createForPrivonor(
            NonEmptyString sku, String orderId, String purchaseToken, String originalOrderId,
            String developerPayload, String externalTransactionId, String obfuscatedAccountId, String obfuscatedProfileId) {
        // deflate encodes the SKU and original order id into the token. mapLeft turns its Error
        // into a BillingResult, and the JSON is built only when encoding succeeds.
        return new DecodedPurchaseTokenPrivonor(sku, originalOrderId).deflate()
            .mapLeft(Error::toBillingResult)
            .flatMapRight((token) -> {
                try {
                    // org.json removes a key whose value is put as null, so null optional fields
                    // are absent from the JSON and their getters return null.
                    return Either.right(new Purchase(new JSONObject()
                            .put("orderId", orderId)
                            .put("productId", sku.getString())
                            .put("purchaseToken", token)
                            .put("invoiceId", purchaseToken)
                            .put("originalOrderId", originalOrderId)
                            .put("developerPayload", developerPayload)
                            .put("externalTransactionId", externalTransactionId)
                            .put("obfuscatedAccountId", obfuscatedAccountId)
                            .put("obfuscatedProfileId", obfuscatedProfileId)));
                } catch (JSONException e) {
                    // JSONException is checked; here it becomes a left result with code 6 and the
                    // cause attached.
                    return Either.left(BillingResult.create(6, "Failed to create a purchase (sku=" + sku + ")", e));
                }
            });
    }
}
