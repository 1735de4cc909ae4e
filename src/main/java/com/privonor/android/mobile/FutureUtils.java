/*
 * Helpers that build, complete and chain CompletableFutures, mostly over Either values;
 * flatMapRight continues only on a right value and passes a left value on unchanged. Each chaining
 * helper uses the Async variant with the caller's executor. A future that completes exceptionally
 * skips every callback and carries its exception on through map, flatMap and the Either helpers.
 */
package com.privonor.android.mobile;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Contains additional utilities for {@link CompletableFuture}, mostly for futures of {@link Either}.
 * Every continuation runs on the given executor.
 */
final class FutureUtils {

    public static <A, B> CompletableFuture<Either<A, B>> completedAsLeft(A value) {
        return CompletableFuture.completedFuture(Either.left(value));
    }

    public static <A, B> CompletableFuture<Either<A, B>> completedAsRight(B value) {
        return CompletableFuture.completedFuture(Either.right(value));
    }

    /**
     * complete returns false and changes nothing if the future is already done, so only the first
     * completion counts.
     */
    public static <A, B> boolean completeAsLeft(CompletableFuture<Either<A, B>> future, A value) {
        return future.complete(Either.left(value));
    }

    public static <A, B> boolean completeAsRight(CompletableFuture<Either<A, B>> future, B value) {
        return future.complete(Either.right(value));
    }

    /**
     * Calls <code>fn</code> with the value once the future completes normally.
     */
    public static <T> void ifCompleted(CompletableFuture<T> future, Consumer<? super T> fn, Executor executor) {
        // The stage returned by thenAcceptAsync is dropped, so nothing observes an exception
        // thrown by fn, and fn never runs if the future completes exceptionally.
        future.thenAcceptAsync(fn, executor);
    }

    public static <T, U> CompletableFuture<U> map(CompletableFuture<T> future, Function<? super T, ? extends U> fn, Executor executor) {
        return future.thenApplyAsync(fn, executor);
    }

    public static <T, U> CompletableFuture<U> flatMap(CompletableFuture<T> future, Function<? super T, ? extends CompletableFuture<U>> fn, Executor executor) {
        return future.thenComposeAsync(fn, executor);
    }

    public static <A, B, U> CompletableFuture<U> fold(CompletableFuture<Either<A, B>> future, Function<A, ? extends U> onLeft, Function<B, ? extends U> onRight, Executor executor) {
        // Both branches map to one type U, so the result is a plain future without Either; which
        // function runs depends on the side the Either holds.
        return map(future, (v) -> v.<U>fold(onLeft, onRight), executor);
    }

    public static <A, B> void voidFold(CompletableFuture<Either<A, B>> future, Consumer<? super A> onLeft, Consumer<? super B> onRight, Executor executor) {
        ifCompleted(future, (v) -> v.voidFold(onLeft, onRight), executor);
    }

    public static <A, A1, B> CompletableFuture<Either<A1, B>> mapLeft(CompletableFuture<Either<A, B>> future, Function<A, A1> fn, Executor executor) {
        return map(future, (v) -> v.mapLeft(fn), executor);
    }

    public static <A, B, B1> CompletableFuture<Either<A, B1>> mapRight(CompletableFuture<Either<A, B>> future, Function<B, B1> fn, Executor executor) {
        return map(future, (v) -> v.mapRight(fn), executor);
    }

    /**
     * Chains <code>fn</code> after a right value; a left value is passed on without calling it.
     */
    public static <A, B, B1> CompletableFuture<Either<A, B1>> flatMapRight(CompletableFuture<Either<A, B>> future, Function<B, CompletableFuture<Either<A, B1>>> fn, Executor executor) {
        // A left value a becomes completedAsLeft(a), an already completed future of that left
        // value retyped to B1, so fn is not called. A right value b gives whatever future fn(b)
        // returns, which thenComposeAsync then follows.
        return flatMap(future, (v) -> v.fold(FutureUtils::completedAsLeft, fn), executor);
    }
}
