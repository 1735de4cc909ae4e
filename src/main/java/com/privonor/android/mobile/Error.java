package com.privonor.android.mobile;

import java.util.Locale;

/**
 * Represents an error message
 */
public final class Error {

    /**
     * The error message
     */
    public String message;

    /**
     * Optional in-app exception associated with the error
     */
    public Throwable throwable;

    /**
     * Creates a new <code>{@link Error}</code> instance with the given properties
     *
     * @param message   An error message for the user or a programmer
     * @param throwable Any exception that is related to the error
     */
    public Error(String message, Throwable throwable) {
        // Both fields are public and mutable, and neither is checked for null.
        this.message = message;
        this.throwable = throwable;
    }

    /**
     * Creates a new instance of {@link Error} with the given prefix added to the original
     * {@link #message} of this object.
     *
     * @param prefix The prefix to prepend to the {@link #message} of this instance.
     * @return The new messages-prepended {@link Error} instance.
     */
    public Error withPrefix(String prefix) {
        // No separator is added: withPrefix("Query: ") on "timeout" gives "Query: timeout". The
        // throwable is the same object, shared with this instance.
        return new Error(prefix + message, throwable);
    }

    @Override
    public String toString() {
        // With a throwable, its message follows in parentheses, e.g. "Failed (boom)". A throwable
        // whose getMessage() is null gives "Failed (null)".
        return String.format(
                Locale.getDefault(),
                "%s%s",
                message,
                throwable != null
                    ? " (" + throwable.getMessage() + ")"
                    : ""
        );
    }

    /**
     * Converts to a {@link BillingResult} object with the error response code and this error's text.
     */
    public BillingResult toBillingResult() { return BillingResult.create(6, toString()); }

    /**
     * Creates an error instance with the specified message.
     * The {@link #throwable} will be set to <code>null</code>.
     *
     * @param message The error message
     * @return The created error instance
     */
    public static Error forMessage(String message) { return new Error(message, null); }

    /**
     * Creates an error instance with a message and a {@link Throwable}.
     *
     * @param message Any string to clarify the exception
     * @param throwable Any exception
     * @return The created error instance
     */
    public static Error forThrowable(String message, Throwable throwable) { return new Error(message, throwable); }

    /**
     * Creates an error instance from a message format and parameters in {@link String#format} style,
     * with the given exception.
     *
     * @param throwable Any exception
     * @param messageFmt The error message format
     * @param args The format arguments
     * @return The created error instance
     */
    public static Error of(Throwable throwable, String messageFmt, Object ...args) { return forThrowable(String.format(Locale.getDefault(), messageFmt, args), throwable); }

    /**
     * Creates an error instance with the given exception's string representation as the message.
     * The {@link #throwable} will be set to <code>null</code>.
     *
     * @param throwable The exception to describe
     * @return The created error instance
     */
    public static Error of(Throwable throwable) { return forMessage(throwable.toString()); }

    /**
     * Creates an error instance from a message format and parameters in {@link String#format} style.
     * The {@link #throwable} will be set to <code>null</code>.
     *
     * @param messageFmt The error message format
     * @param args The format arguments
     * @return The created error instance
     */
    public static Error of(String messageFmt, Object ...args) { return forMessage(String.format(Locale.getDefault(), messageFmt, args)); }

    /**
     * Creates an error instance with an "not implemented" message.
     * The {@link #throwable} will be set to <code>null</code>.
     *
     * @return The created error instance
     */
    public static Error forNotImplemented() { return NotImplementedInstanceHolder.instance; }

    /**
     * The instance is created on the first call to forNotImplemented, under the JVM's
     * class-initialisation locking. Every call returns this same object, so changing its public
     * fields affects every caller.
     */
    private static final class NotImplementedInstanceHolder {
        public static final Error instance = Error.forMessage("Not implemented");
    }
}
