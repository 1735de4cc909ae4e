/*
 * Base type for decoded purchase tokens: every token carries a non-empty SKU, and each vendor
 * subclass states its vendor through a pair of as-methods that return either itself or empty. The
 * static parseJson turns a raw token string into its JSON object and SKU. It returns a left Error
 * instead of throwing for malformed tokens, tokens of another vendor and tokens without a SKU.
 * deflate goes the other way, from payload to token string.
 */
package com.privonor.android.mobile;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

/**
 * A purchase token payload: the product's SKU, and what the vendor of the token adds to it.
 */
abstract class DecodedPurchaseToken {

    private final NonEmptyString sku;

    protected DecodedPurchaseToken(NonEmptyString sku) { this.sku = sku; }

    public String getSku() { return sku.getString(); }

    public abstract Optional<DecodedPurchaseTokenPrivonor> asPrivonor();

    public abstract Optional<DecodedPurchaseTokenGooglePlay> asGooglePlay();

    /**
     * Encodes the payload as a purchase token.
     */
    public abstract Either<Error, String> deflate();

    /**
     * Decodes a token: Base64 (no wrap, no padding; the URL-safe alphabet when
     * <code>urlSafe</code>) of a JSON object whose "tag" is the vendor UUID and whose "sku" is not
     * empty.
     */
    static Either<Error, JsonPayload> parseJson(String purchaseToken, UUID vendorUuid, boolean urlSafe) {
        final JSONObject json;
        try {
            // The flags must match how the token was encoded: no padding and no line wrapping, and
            // with URL_SAFE the decoder reads '-' and '_' in place of '+' and '/'. Invalid Base64
            // throws IllegalArgumentException, which is caught below.
            final byte[] bytes = Base64.decode(purchaseToken, Base64.NO_WRAP | Base64.NO_PADDING | (urlSafe ? Base64.URL_SAFE : 0));
            json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | NullPointerException | JSONException e) {
            // A null token, bad Base64 and text that is not a JSON object all end here as one left
            // Error carrying the cause.
            return Either.left(Error.forThrowable("Malformed purchase token (purchaseToken=" + purchaseToken + ")", e));
        }

        // optString gives "" when "tag" is missing, so such tokens fail here. The comparison is
        // exact against UUID.toString(), which is lowercase, so an uppercase tag is rejected.
        if (!vendorUuid.toString().equals(json.optString("tag"))) {
            return Either.left(Error.of("Purchase token of another vendor (tag=%s)", json.optString("tag")));
        }

        // A missing "sku" reads as "", which yields the "no SKU" error; otherwise the parsed JSON
        // and the SKU go right together as a JsonPayload.
        return Either.ofOptional(NonEmptyString.of(json.optString("sku")),
                () -> Error.forMessage("Purchase token has no SKU"))
            .mapRight((sku) -> new JsonPayload(json, sku));
    }

    /**
     * A decoded token's JSON, with its SKU.
     */
    static final class JsonPayload {
        private final JSONObject json;
        private final NonEmptyString sku;

        private JsonPayload(JSONObject json, NonEmptyString sku) {
            this.json = json;
            this.sku = sku;
        }

        public JSONObject getJson() { return json; }

        public NonEmptyString getSku() { return sku; }
    }
}
