/*
 * Base of the authenticators: it holds the token last obtained and lets callers ask for a fresh
 * one, and the type of payload says whether the token changed.
 */
package com.privonor.android.mobile;

import android.content.Context;

import java.util.concurrent.CompletableFuture;

/**
 * An authentication method that has given a token and can authenticate again.
 */
abstract class AuthenticatorWithToken {

    final AuthToken authToken;

    protected AuthenticatorWithToken(AuthToken authToken) { this.authToken = authToken; }

    /**
     * Authenticates again: a token other than {@link #authToken} comes as
     * {@link AuthPayload.WithNewToken}, the same one as a plain {@link AuthPayload}.
     */
    abstract CompletableFuture<Either<BillingResult, AuthPayload>> reauthenticate(Context context, ThreadPool threadPool);
}
