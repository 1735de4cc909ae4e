/*
 * Wraps a token string in its own type; toString gives back the bare string.
 */
package com.privonor.android.mobile;

/**
 * A JSON Web Token.
 */
public final class JWT {

    public final String value;

    public JWT(String value) { this.value = value; }

    @Override
    public String toString() { return value; }
}
