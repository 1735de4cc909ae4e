/*
 * Optional helpers that choose a branch lazily. The supplier or function of the branch not taken
 * is never called, so its work runs only when its case applies.
 */
package com.privonor.android.mobile;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Contains additional utilities for the {@link Optional} class.
 */
final class OptionalUtils {

    /**
     * Returns the value of <code>fn</code> when <code>predicate</code> holds; otherwise empty.
     */
    public static <T> Optional<T> of(boolean predicate, Supplier<? extends T> fn) {
        // Because of ofNullable, a supplier that returns null also gives empty instead of
        // throwing.
        return predicate ? Optional.ofNullable(fn.get()) : Optional.empty();
    }

    /**
     * Returns <code>optional</code> when it is present; otherwise the result of <code>fn</code>.
     */
    public static <T> Optional<T> or(Optional<T> optional, Supplier<Optional<T>> fn) {
        // fn runs only when optional is empty, and its result is returned as is.
        return optional.isPresent() ? optional : fn.get();
    }

    /**
     * Unlike map followed by orElseGet, a null returned by onPresent is returned as null and does
     * not switch to onEmpty's value.
     */
    public static <T, U> U fold(Optional<T> optional, Function<? super T, ? extends U> onPresent, Supplier<? extends U> onEmpty) {
        return optional.isPresent() ? onPresent.apply(optional.get()) : onEmpty.get();
    }

    /**
     * Runs exactly one of the two callbacks.
     */
    public static <T> void voidFold(Optional<T> optional, Consumer<? super T> onPresent, Runnable onEmpty) {
        if (optional.isPresent()) onPresent.accept(optional.get());
        else onEmpty.run();
    }
}
