/*
 * Prints messages under one fixed tag, filtered by a process-wide minimum priority that init can
 * change at any time. Every public method goes through log, which appends the stack trace when a
 * throwable is given. The errorD variants report errors at DEBUG, so the default INFO threshold
 * hides them.
 */
package com.privonor.android.mobile;

import android.util.Log;

/**
 * Logs through {@link Log} under one tag, from the level set by {@link #init(int)} up.
 */
final class Logger {

    private static final String TAG = "PrivonorBilling";

    /**
     * Volatile, so a level set by init on one thread is seen by callers on others. It stays INFO
     * until init is called.
     */
    private static volatile int minLevel = Log.INFO;

    /**
     * Sets the lowest {@link Log} priority that is printed.
     */
    public static void init(int level) { minLevel = level; }

    public static void verbose(String message) { log(Log.VERBOSE, message, null); }

    public static void debug(String message) { log(Log.DEBUG, message, null); }

    public static void warn(String message) { log(Log.WARN, message, null); }

    public static void error(String message, Throwable throwable) { log(Log.ERROR, message, throwable); }

    /**
     * Logs an error at the debug level.
     */
    public static void errorD(String message) { log(Log.DEBUG, message, null); }

    public static void errorD(Error error) { log(Log.DEBUG, error.toString(), error.throwable); }

    public static void errorD(String message, Throwable throwable) { log(Log.DEBUG, message, throwable); }

    private static void log(int level, String message, Throwable throwable) {
        // Android priorities rise with severity. At INFO, VERBOSE and DEBUG messages are dropped
        // and WARN and ERROR pass.
        if (level >= minLevel) {
            Log.println(level, TAG, throwable != null ? message + '\n' + Log.getStackTraceString(throwable) : message);
        }
    }
}
