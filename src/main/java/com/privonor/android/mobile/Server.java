/*
 * Runs the server call for an order's invoice data on the client's thread pool and returns the
 * outcome as an Either inside a future.
 */
package com.privonor.android.mobile;

import com.privonor.android.payments.XPayments;
import com.privonor.android.payments.data.AccessToken;
import com.privonor.android.payments.entity.response.InvoicesDataResponse;

import java.util.concurrent.CompletableFuture;

/**
 * Requests to the Privonor servers that go through no store or inventory call.
 */
final class Server {

    /**
     * Reads the invoice data of the order that the access token belongs to, on the pool.
     */
    static CompletableFuture<Either<Error, InvoicesDataResponse>> getOrderStatusAsync(
            AccessToken accessToken, boolean sandbox, ThreadPool threadPool) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // getInvoicesData returns its result directly, so supplyAsync is what moves the
                // call off the caller's thread.
                return Either.right(XPayments.getInvoicesData(accessToken, sandbox));
            } catch (RuntimeException e) {
                // A RuntimeException becomes a left Error, so callers read the failure from the
                // Either rather than from an exceptionally completed future.
                return Either.left(Error.forThrowable("Failed to read the order status", e));
            }
        }, threadPool.getExecutorService());
    }
}
