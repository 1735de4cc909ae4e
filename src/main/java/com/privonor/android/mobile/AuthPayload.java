/*
 * Carries the authenticator that produced a token; the WithNewToken subclass shows through its
 * type alone that the token changed and that callers must initialise again.
 */
package com.privonor.android.mobile;

/**
 * What an authentication gives: the authenticator that holds the token.
 */
class AuthPayload {

    final AuthenticatorWithToken authenticatorWithToken;

    AuthPayload(AuthenticatorWithToken authenticatorWithToken) { this.authenticatorWithToken = authenticatorWithToken; }

    /**
     * A payload whose token is new, so that the Privonor SDKs have to be initialised with it.
     */
    static final class WithNewToken extends AuthPayload {
        WithNewToken(AuthenticatorWithToken authenticatorWithToken) { super(authenticatorWithToken); }
    }
}
