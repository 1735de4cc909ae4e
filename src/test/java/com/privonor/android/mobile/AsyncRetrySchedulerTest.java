/*
 * Tests the retry loop at two levels: AsyncRetryScheduler.run under a constant policy, and the
 * client's runFutureWithRetry, which decides from a BillingResult whether a failure is retried.
 * Each action increments an AtomicInteger, so the assertions check both the outcome and the number
 * of tries.
 */
package com.privonor.android.mobile;

import static com.privonor.android.mobile.TestSupport.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AsyncRetrySchedulerTest {

    /**
     * Allows three tries; the attempt counts asserted below depend on this limit.
     */
    private static final AsyncRetryScheduler.RetryPolicy POLICY = AsyncRetryScheduler.RetryPolicy.forConstant(3, 0.01f);

    /**
     * Succeeds on the try numbered successfulTry and fails with the given action before it. join
     * blocks until the retry chain ends.
     */
    private static <T> Either<Error, T> run(AtomicInteger tries, AsyncRetryScheduler.Action failure, int successfulTry, T value) {
        return AsyncRetryScheduler.<T>run(POLICY, () -> tries.incrementAndGet() == successfulTry ?
            FutureUtils.completedAsRight(value) :
            FutureUtils.completedAsLeft(failure)).join();
    }

    @Test
    public void triesAgainUntilARightValueOrThePolicyEnds() {
        final AtomicInteger tries = new AtomicInteger();
        // Succeeds on the third try, the last one the policy allows.
        assertEquals("done", run(tries, AsyncRetryScheduler.Action.forTryAgain(), 3, "done").getRight());
        assertEquals(3, tries.get());

        tries.set(0);
        // Success would need a fourth try, so the policy stops after three and the result is left.
        assertTrue(run(tries, AsyncRetryScheduler.Action.forTryAgain(), 4, "never").isLeft());
        assertEquals(3, tries.get());

        tries.set(0);
        // A terminate action stops at once, after one try, and its message comes back as the left
        // error.
        assertEquals("no stock", run(tries, AsyncRetryScheduler.Action.forTerminate("no stock"), 2, "never").getLeft().message);
        assertEquals(1, tries.get());
    }

    @Test
    public void theClientRetriesOnlyNetworkFailures() {
        final BillingClientImplPrivonor impl = new BillingClientImplPrivonor(
            Config.Integration.forPrivonor(JWT_AUTH),
            new BillingClientImplArgsBase<>(config(JWT_AUTH), null, new ThreadPool(), null));

        final AtomicInteger tries = new AtomicInteger();
        // A code-12 failure caused by an IOException is tried again, and the second try succeeds.
        final Either<BillingResult, String> recovered = impl.<String>runFutureWithRetry(() -> tries.incrementAndGet() == 1 ?
            FutureUtils.completedAsLeft(BillingResult.create(12, "offline", new IOException("offline"))) :
            FutureUtils.completedAsRight("done")).join();
        assertEquals("done", recovered.getRight());
        assertEquals(2, tries.get());

        tries.set(0);
        final CompletableFuture<Either<BillingResult, String>> failed = impl.runFutureWithRetry(() -> {
            tries.incrementAndGet();
            return FutureUtils.completedAsLeft(BillingResult.create(4, "unavailable"));
        });
        // A code-4 failure is not retried: there is one try, and the result comes back with code 6
        // instead of 4.
        assertEquals(6, failed.join().getLeft().getResponseCode());
        assertEquals(1, tries.get());
    }
}
