/*
 * Immutable holder of a user's token string; only this package can create one.
 */
package com.privonor.android.mobile;

/**
 * An authentication token of the signed-in user.
 */
public final class AuthToken {

    private final String token;

    AuthToken(String token) { this.token = token; }

    public String getToken() { return token; }
}
