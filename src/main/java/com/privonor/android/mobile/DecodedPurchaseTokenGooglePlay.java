/*
 * Google Play variant of the decoded token: asGooglePlay holds the token itself and the other
 * as-method is empty. deflate always returns a not-implemented left Error rather than a token
 * string.
 */
package com.privonor.android.mobile;

import java.util.Optional;

/**
 * A purchase token payload for Google Play. Google Play Billing is not part of this library, so
 * such a token is never made or encoded here.
 */
final class DecodedPurchaseTokenGooglePlay extends DecodedPurchaseToken {

    private DecodedPurchaseTokenGooglePlay(NonEmptyString sku) { super(sku); }

    @Override
    public Optional<DecodedPurchaseTokenPrivonor> asPrivonor() { return Optional.empty(); }

    @Override
    public Optional<DecodedPurchaseTokenGooglePlay> asGooglePlay() { return Optional.of(this); }

    @Override
    public Either<Error, String> deflate() { return Either.left(Error.forNotImplemented()); }
}
