/*
 * Wraps a login configuration identifier string in its own type; toString returns the raw string.
 */
package com.privonor.android.mobile;

/**
 * The identifier of a login configuration.
 */
public final class LoginUuid {

    public final String value;

    public LoginUuid(String value) { this.value = value; }

    @Override
    public String toString() { return value; }
}
