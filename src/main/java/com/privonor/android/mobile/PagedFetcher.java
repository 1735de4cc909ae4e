/*
 * Collects a list from a source that answers in pages, by chaining one asynchronous page request
 * after another. fetch starts with an empty list, and fetchFrom recurses through
 * FutureUtils.flatMap. Each step asks for the page at an offset equal to the items collected so
 * far and appends that page to the same list. The list is shared by all steps, but each step
 * starts only after the previous page has completed, so only one step touches it at a time.
 */
package com.privonor.android.mobile;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BiFunction;

/**
 * Fetches a list page by page.
 */
final class PagedFetcher {

    /**
     * What one page gave, and whether to ask for the next one.
     */
    static final class FetchResult<T> {
        /**
         * Null means the page carried no items; fetchFrom counts it as zero.
         */
        private final T items;
        private final boolean finished;

        private FetchResult(T items, boolean finished) {
            this.items = items;
            this.finished = finished;
        }

        public static <T> FetchResult<T> forContinue(T items) { return new FetchResult<>(items, false); }

        public static <T> FetchResult<T> forFinished(T items) { return new FetchResult<>(items, true); }

        public static <T> FetchResult<T> forFinished() { return new FetchResult<>(null, true); }
    }

    /**
     * Asks <code>fetchPage</code> for page after page with the offset (grown by the items
     * received) and the limit, until a page is finished or a page that would continue is shorter
     * than the limit. Answers the collected items, or empty when no page gave any.
     */
    public static <T> CompletableFuture<Optional<List<T>>> fetch(
            int maxItemsPerRequest,
            Executor executor,
            BiFunction<Integer, Integer, CompletableFuture<FetchResult<List<T>>>> fetchPage) {
        // An empty collected list becomes Optional.empty, not an empty list.
        return fetchFrom(new ArrayList<>(), maxItemsPerRequest, executor, fetchPage)
                .thenApply((items) -> OptionalUtils.of(!items.isEmpty(), () -> items));
    }

    private static <T> CompletableFuture<List<T>> fetchFrom(
            List<T> collected,
            int limit,
            Executor executor,
            BiFunction<Integer, Integer, CompletableFuture<FetchResult<List<T>>>> fetchPage) {
        // The offset is the size of what has been collected, so with limit 50 the calls are (0,
        // 50), then (50, 50), then (100, 50).
        return FutureUtils.flatMap(fetchPage.apply(collected.size(), limit), (page) -> {
            final int count = page.items != null ? page.items.size() : 0;
            if (page.items != null) collected.addAll(page.items);
            // Stops on an explicit finish, a short page or an empty page. With limit 50 and pages
            // of 50, 50 and 20, it makes three calls and yields 120 items. The count == 0 check
            // stops a limit of 0 or less, where count < limit would never hold for empty
            // continuing pages.
            if (page.finished || count < limit || count == 0) {
                return CompletableFuture.completedFuture(collected);
            }
            return fetchFrom(collected, limit, executor, fetchPage);
        }, executor);
    }
}
