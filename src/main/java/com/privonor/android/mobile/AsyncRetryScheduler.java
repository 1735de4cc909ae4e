/*
 * Runs an operation that returns a future of Either again and again: each try either ends the loop
 * with a value, ends it with a reason, or asks for another try after a delay that a RetryPolicy
 * sets. run creates the shared result future and starts try 1. tryRun registers a completion
 * handler on each attempt, and that handler either completes the shared result or schedules the
 * next tryRun. This code only ever completes the result normally, with an Either, never
 * exceptionally.
 */
package com.privonor.android.mobile;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Runs an asynchronous operation again while it asks for that and the policy allows. The delays
 * between tries wait on a scheduler, not on a pool thread.
 */
final class AsyncRetryScheduler {

    /**
     * How many tries to make, and how long to wait before each next one.
     */
    static final class RetryPolicy {
        private final int times;
        private final float delaySeconds;
        private final float delayFactor;

        private RetryPolicy(int times, float delaySeconds, float delayFactor) {
            this.times = times;
            this.delaySeconds = delaySeconds;
            this.delayFactor = delayFactor;
        }

        static RetryPolicy forConstant(int times, float delaySeconds) { return new RetryPolicy(times, delaySeconds, 1f); }

        /** The delay after the given try, counted from 1 */
        private long delayMillis(int tryNumber) {
            // The delay grows geometrically from delaySeconds: with the default 1 s and factor 2,
            // try 1 is followed by 1000 ms and try 2 by 2000 ms; forConstant uses factor 1, so
            // every wait is the same.
            return (long) (delaySeconds * Math.pow(delayFactor, tryNumber - 1) * 1000);
        }
    }

    /**
     * What a failed try asks for: another try, or the end with an optional reason.
     */
    static final class Action {
        private final boolean tryAgain;
        private final String reason;

        private Action(boolean tryAgain, String reason) {
            this.tryAgain = tryAgain;
            this.reason = reason;
        }

        static Action forTryAgain() { return new Action(true, null); }

        static Action forTerminate() { return new Action(false, null); }

        static Action forTerminate(String reason) { return new Action(false, reason); }
    }

    /** Three tries, waiting 1 and then 2 seconds */
    private static final RetryPolicy DEFAULT_POLICY = new RetryPolicy(3, 1f, 2f);

    static <T> CompletableFuture<Either<Error, T>> run(Supplier<CompletableFuture<Either<Action, T>>> supplier) {
        return run(DEFAULT_POLICY, supplier);
    }

    /**
     * Calls the supplier for each try. A right value ends it with that value; a failure is an
     * {@link Error} that says why.
     */
    static <T> CompletableFuture<Either<Error, T>> run(RetryPolicy policy, Supplier<CompletableFuture<Either<Action, T>>> supplier) {
        final CompletableFuture<Either<Error, T>> result = new CompletableFuture<>();
        tryRun(policy, supplier, 1, result);
        return result;
    }

    private static <T> void tryRun(RetryPolicy policy, Supplier<CompletableFuture<Either<Action, T>>> supplier,
                                   int tryNumber, CompletableFuture<Either<Error, T>> result) {
        final CompletableFuture<Either<Action, T>> attempt;
        try {
            // A supplier that throws before it returns a future ends the whole run at once, and no
            // further try is made.
            attempt = supplier.get();
        } catch (RuntimeException e) {
            result.complete(Either.left(Error.forThrowable("Try " + tryNumber + " failed", e)));
            return;
        }

        attempt.whenComplete((r, throwable) -> {
            // The checks run in this order: an exceptional attempt, then a value, then a request
            // to terminate, then the try limit; only a request to try again below the limit
            // schedules another try.
            if (throwable != null) {
                result.complete(Either.left(Error.forThrowable("Try " + tryNumber + " failed", throwable)));
            } else if (r.isRight()) {
                result.complete(Either.right(r.getRight()));
            } else if (!r.getLeft().tryAgain) {
                result.complete(Either.left(Error.forMessage(r.getLeft().reason != null ?
                    r.getLeft().reason :
                    "Terminated after try " + tryNumber)));
            } else if (tryNumber >= policy.times) {
                result.complete(Either.left(Error.of("Gave up after %d tries", tryNumber)));
            } else {
                // The next try runs as a fresh task on CompletableFuture's default async executor
                // once the delay has passed, so retries do not nest on the stack of the thread
                // that completed the attempt.
                CompletableFuture.delayedExecutor(policy.delayMillis(tryNumber), TimeUnit.MILLISECONDS)
                    .execute(() -> tryRun(policy, supplier, tryNumber + 1, result));
            }
        });
    }
}
