/*
 * Pairs a locale with an optional currency code and renders both as one string. The code is stored
 * raw and checked only when it is read, through NonEmptyString, so null and "" behave the same
 * everywhere.
 */
package com.privonor.android.mobile;

import java.util.Locale;
import java.util.Optional;

/**
 * A locale together with an optional currency code.
 */
public final class LocaleInfo {

    private final Locale locale;

    /** May be null or empty; both mean no currency code. */
    private final String currencyCode;

    public LocaleInfo(Locale locale) { this(locale, null); }

    public LocaleInfo(Locale locale, String currencyCode) {
        this.locale = locale;
        this.currencyCode = currencyCode;
    }

    /** Takes {@link Locale#getDefault()} at the time of the call, without a currency code. */
    public static LocaleInfo getDefault() { return new LocaleInfo(Locale.getDefault()); }

    public Locale getLocale() { return locale; }

    /** Empty when the currency code is null or empty. */
    public Optional<NonEmptyString> getCurrencyCode() { return NonEmptyString.of(currencyCode); }

    /** E.g. "en_US", or "en_US;USD" with a currency code. */
    @Override
    public String toString() {
        // With locale en_US and code USD this gives "en_US;USD". With a null or empty code the
        // suffix is dropped, leaving "en_US".
        return locale + getCurrencyCode().map((c) -> ";" + c.getString()).orElse("");
    }
}
