/*
 * A single static helper combines optional per-element hashes into one optional hash.
 */
package com.privonor.android.mobile;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Contains utilities for computing hash codes.
 */
final class HashUtils {

    /**
     * Hashes the list of the hashes that <code>fn</code> gives for the elements, skipping the
     * empty ones. A <code>null</code> list gives empty.
     */
    public static <T> Optional<Integer> computeHashIfNotNullList(List<T> values, Function<T, Optional<Integer>> fn) {
        // Uses List.hashCode over the kept hashes: element hashes 5, empty and 7 give the list [5,
        // 7], so the result is 31*(31*1+5)+7 = 1123. An empty list gives Optional.of(1).
        return Optional.ofNullable(values).map((list) -> list.stream()
                .map(fn)
                .flatMap(Optional::stream)
                .collect(Collectors.toList())
                .hashCode());
    }
}
