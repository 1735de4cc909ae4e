/*
 * Owns one cached executor whose threads are all named "privonor-billing" and are daemon threads.
 */
package com.privonor.android.mobile;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The executor that one billing client runs its background work on. It is shut down with the
 * client's connection, so a closed client is not reused.
 */
final class ThreadPool {

    /**
     * A cached pool creates threads on demand and reuses idle ones; as daemon threads they don't
     * keep the JVM from exiting.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool((job) -> {
        final Thread thread = new Thread(job, "privonor-billing");
        thread.setDaemon(true);
        return thread;
    });

    public ExecutorService getExecutorService() { return executorService; }
}
