/*
 * Holds a string that is known to be non-null and non-empty. The private constructor forces
 * creation through of, so holders can read the value without checking it again.
 */
package com.privonor.android.mobile;

import java.util.Optional;

/**
 * A string that is neither <code>null</code> nor empty.
 */
final class NonEmptyString {

    private final String value;

    private NonEmptyString(String value) { this.value = value; }

    /**
     * Returns the wrapped string, or empty for <code>null</code> or "".
     */
    public static Optional<NonEmptyString> of(String value) {
        // Only length zero is rejected, so a whitespace string such as " " passes.
        return value == null || value.isEmpty() ? Optional.empty() : Optional.of(new NonEmptyString(value));
    }

    public String getString() { return value; }

    @Override
    public String toString() { return value; }
}
