/*
 * Moves jobs from any thread onto the main thread's message queue.
 */
package com.privonor.android.mobile;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs jobs on the main thread.
 */
final class MainThreadScheduler {

    /**
     * Posts the job to the main {@link Looper}.
     */
    public static void schedule(Runnable job) {
        // post always queues the job, so it never runs inline, even when called from the main
        // thread.
        new Handler(Looper.getMainLooper()).post(job);
    }
}
