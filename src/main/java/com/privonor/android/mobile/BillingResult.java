/*
 * Immutable value that describes the outcome of an operation; package code adds a factory for
 * wrong-state results and a recoverability check on the stored exception.
 */
package com.privonor.android.mobile;

import java.io.IOException;
import java.util.Locale;

/**
 * The outcome of a billing operation: a response code, a debug message and, optionally, the
 * exception behind it.
 */
public final class BillingResult {

    private final int responseCode;
    private final String debugMessage;
    /**
     * Null after the two-argument create; only an IOException, or a subclass of it, here makes
     * isRecoverable true.
     */
    private final Throwable throwable;

    private BillingResult(int responseCode, String debugMessage, Throwable throwable) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
        this.throwable = throwable;
    }

    public static BillingResult create(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage, null);
    }

    public static BillingResult create(int responseCode, String debugMessage, Throwable throwable) {
        return new BillingResult(responseCode, debugMessage, throwable);
    }

    /**
     * Creates a SERVICE_DISCONNECTED result for an operation attempted in the wrong connection
     * state.
     */
    static BillingResult forWrongState(String operation, String expectedStateName, IBillingConnectionState actualState) {
        // The operation name is wrapped in brackets, for example "[consume]", before MiscUtils
        // builds the message.
        return create(-1, MiscUtils.buildWrongConnectionStateErrorMessage("[" + operation + "]", expectedStateName, actualState));
    }

    public int getResponseCode() { return responseCode; }

    public String getDebugMessage() { return debugMessage; }

    /**
     * Returns true when the result comes from a network failure, so that trying again may help.
     */
    boolean isRecoverable() { return throwable instanceof IOException; }

    @Override
    public String toString() {
        // The stored exception is left out of the text, and formatting with the default locale may
        // render the code's digits in that locale's numerals.
        return String.format(Locale.getDefault(), "BillingResult(code=%d, message=%s)", responseCode, debugMessage);
    }
}
