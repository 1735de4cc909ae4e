/*
 * Counts the queries waiting on one shared product details future, as an immutable value. Each
 * change returns a new instance holding the same future. A new request starts at one waiter, and
 * withDecRefCount gives empty once the last waiter leaves, so the holder can drop the entry.
 */
package com.privonor.android.mobile;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * A product details request shared by the queries waiting on it, with the count of those queries.
 */
final class QueryProductsDetailsRequest {

    public final CompletableFuture<Either<BillingResult, List<ProductDetails>>> future;
    public final int refCount;

    QueryProductsDetailsRequest(CompletableFuture<Either<BillingResult, List<ProductDetails>>> future) {
        this(future, 1);
    }

    private QueryProductsDetailsRequest(CompletableFuture<Either<BillingResult, List<ProductDetails>>> future, int refCount) {
        this.future = future;
        this.refCount = refCount;
    }

    public QueryProductsDetailsRequest withIncRefCount() { return new QueryProductsDetailsRequest(future, refCount + 1); }

    /**
     * Returns the request with one waiter less, or empty when none is left.
     */
    public Optional<QueryProductsDetailsRequest> withDecRefCount() {
        // A count of 2 gives a request with count 1; a count of 1 gives empty instead of a request
        // with count 0.
        return OptionalUtils.of(refCount > 1, () -> new QueryProductsDetailsRequest(future, refCount - 1));
    }
}
