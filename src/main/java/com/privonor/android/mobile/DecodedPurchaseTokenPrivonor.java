/*
 * Turns a Privonor purchase token to and from a compact string. deflate builds a JSON object from
 * the fixed vendor tag, the SKU and an optional order ID, then Base64-encodes its UTF-8 bytes.
 * parse goes the other way through parseJson, checking against the same vendor tag and reading the
 * optional order ID back. The asPrivonor and asGooglePlay pair lets callers branch on the token
 * kind without casts.
 */
package com.privonor.android.mobile;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.json.JSONObject;

/**
 * A purchase token payload for Privonor product
 */
final class DecodedPurchaseTokenPrivonor extends DecodedPurchaseToken {

    /** A nonnull and non-empty vendor UUID */
    private final static UUID VENDOR_UUID = UUID.fromString("ed01a8e0-7bb4-4bec-95c8-a6f2e1bfb961");

    /** An optional and nullable UID for the original order */
    private final String originalOrderId;

    /**
     * Returns the original order ID, if any
     */
    public Optional<String> getOriginalOrderId() { return Optional.ofNullable(originalOrderId); }

    /**
     * Together with asGooglePlay below, exactly one of the two Optionals is present, so callers
     * can dispatch by checking which one holds a value.
     */
    @Override
    public Optional<DecodedPurchaseTokenPrivonor> asPrivonor() { return Optional.of(this); }

    @Override
    public Optional<DecodedPurchaseTokenGooglePlay> asGooglePlay() { return Optional.empty(); }

    @Override
    public Either<Error, String> deflate() {
        try {
            final JSONObject json = new JSONObject()
                    .put("tag", VENDOR_UUID.toString())
                    .put("sku", getSku());
            // The "uid" key is left out entirely when there is no order ID; parse then reads a
            // missing key as an empty string.
            final Optional<String> oid = getOriginalOrderId();
            if (oid.isPresent()) {
                json.put("uid", oid.get());
            }
            final String jsonEncoded = json.toString();
            // NO_WRAP and NO_PADDING are separate bit flags, so adding them gives the same value
            // as OR-ing them: a single line with no trailing '=' characters.
            final String jsonEncodedBase64 = Base64.encodeToString(
                    jsonEncoded.getBytes(StandardCharsets.UTF_8),
                    Base64.NO_WRAP + Base64.NO_PADDING
            );
            return Either.right(jsonEncodedBase64);
        } catch (final Exception e) {
            // Any failure is logged and then turned into a left Error, so deflate never throws; a
            // missing order ID prints as "n/a".
            Logger.errorD(String.format(
                    Locale.getDefault(),
                    "Failed to deflate purchase token (sku=%s, originalOrderId=%s)",
                    getSku(),
                    getOriginalOrderId().orElse("n/a")));
            return Either.left(Error.forThrowable("Failed to deflate a purchase token", e));
        }
    }

    /**
     * originalOrderId may be null, because getOriginalOrderId wraps it with Optional.ofNullable.
     */
    DecodedPurchaseTokenPrivonor(NonEmptyString sku, String originalOrderId) {
        super(sku);
        this.originalOrderId = originalOrderId;
    }

    /**
     * parseJson must succeed before the callback runs. A left from it passes through flatMapRight
     * unchanged, and whenever NonEmptyString.of yields nothing for "uid", the order ID is stored
     * as null.
     */
    static Either<Error, DecodedPurchaseTokenPrivonor> parse(String purchaseToken) {
        return parseJson(purchaseToken, VENDOR_UUID, false)
                .flatMapRight(jsonPayload -> {
                    final Optional<NonEmptyString> oid = NonEmptyString.of(jsonPayload.getJson().optString("uid", ""));
                    return Either.right(new DecodedPurchaseTokenPrivonor(jsonPayload.getSku(), oid.map(NonEmptyString::getString).orElse(null)));
                });
    }
}
