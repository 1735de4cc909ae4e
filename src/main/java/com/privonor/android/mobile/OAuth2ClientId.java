/*
 * Wraps an OAuth 2.0 client identifier string in its own type; toString returns the raw string.
 */
package com.privonor.android.mobile;

/**
 * The OAuth 2.0 client (application) identifier.
 */
public final class OAuth2ClientId {

    public final String value;

    public OAuth2ClientId(String value) { this.value = value; }

    @Override
    public String toString() { return value; }
}
