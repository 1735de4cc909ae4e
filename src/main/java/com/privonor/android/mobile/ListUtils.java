package com.privonor.android.mobile;

import android.util.Pair;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * Contains additional utilities for the {@link List} class.
 *
 */
final class ListUtils {

    /**
     * Concatenates the strings returned after transforming each element using the provided
     * <code>fn</code> param.
     *
     * @param inputs The input list
     * @param fn The function to apply every element in the list
     * @param delimiter The separator between the strings
     * @return The concatenated string of the inputs list
     */
    public static <T> String reduceToString(List<? extends T> inputs, Function<T, String> fn, String delimiter) {
        // Null elements are skipped and fn is never called on them. The first non-empty result
        // starts the string without a delimiter: [a, null, b] with "," gives "a,b", and an empty
        // list gives "". If fn returns "" for the first element, the next one also gets no leading
        // delimiter.
        return inputs.stream().reduce("", (acc, val) -> {
            if (val != null) {
                if (acc.isEmpty()) acc = fn.apply(val);
                else acc += delimiter + fn.apply(val);
            }
            return acc;
        }, (acc, outerAcc) -> {
            // Only parallel streams use this combiner. An empty left part takes the right part
            // whole.
            if (!acc.isEmpty()) acc += delimiter + outerAcc;
            else acc = outerAcc;
            return acc;
        });
    }

    public static String reduceToString(List<String> inputs) {
        // The default delimiter is a bare comma with no space.
        return reduceToString(inputs, ",");
    }

    public static String reduceToString(List<String> inputs, String delimiter) {
        // Unlike the fn overload, nulls are not skipped. An empty string keeps the accumulator
        // empty, so ["", "b"] gives "b" while ["a", ""] gives "a,".
        return inputs.stream().reduce("", (acc, val) -> {
            if (!acc.isEmpty()) acc += delimiter + val;
            else acc = val;
            return acc;
        });
    }

    /**
     * Concatenates the strings returned after transforming each element using the provided
     * <code>fn</code> param.
     *
     * @param inputs The input list
     * @param fn The function to apply every element in the list
     * @return The concatenated string of the inputs list
     */
    public static <T> String reduceToString(List<? extends T> inputs, Function<T, String> fn) {
        return reduceToString(inputs, fn, ",");
    }

    /**
     * If the target <code>value</code> is not <code>null</code>, converts the value using the
     * <code>fn</code> function and adds it to the <code>inputs</code> collection.
     *
     * @param inputs The target collection to add the transformation to
     * @param value The original object or <code>null</code> to skip the mapping
     * @param fn The function to convert the object from type U to type T
     */
    public static <T, U> void appendIfNotNull(List<T> inputs, U value, Function<U, ? extends T> fn) {
        // fn runs only for a non-null value. A null result from fn is still added.
        if (value != null) inputs.add(fn.apply(value));
    }

    public static <T> void appendIfNotNull(List<T> inputs, T value) {
        if (value != null) inputs.add(value);
    }

    /**
     * If the target <code>value</code> is not <code>null</code>, computes its hash code and adds it
     * to the target list.
     *
     * @param inputs The target list of hashes
     * @param value The original or <code>null</code> to skip the inclusion
     */
    public static <T> void appendHashIfNotNull(List<Integer> inputs, T value) {
        ListUtils.appendIfNotNull(inputs, value, Object::hashCode);
    }

    public static <T> void appendHashIfNotNull(List<Integer> inputs, T value, Function<T, Optional<Integer>> fn) {
        // Nothing is added when value is null or when fn returns empty.
        Optional.ofNullable(value).flatMap(fn).ifPresent(inputs::add);
    }

    public static <T> void appendHashIfNotNullAsList(List<Integer> inputs, T value, Function<T, List<Integer>> fn) {
        // An empty list from fn adds nothing, instead of the empty list's hash code 1.
        ListUtils.appendHashIfNotNull(inputs, value, fn.andThen((res) -> res.isEmpty() ? Optional.empty() : Optional.of(res.hashCode())));
    }

    public static <T> void appendHashIfNotNullList(List<Integer> inputs, List<T> value, Function<T, Optional<Integer>> fn) {
        HashUtils.computeHashIfNotNullList(value, fn).ifPresent(inputs::add);
    }

    /**
     * Splits the list into the first item and the rest, if any.
     *
     * @param list An input list to split
     * @return <code>{@link Pair}([first_element_or_null], [tail])</code>, or empty optional if there were
     * no elements
     * inside the source
     * <code>list</code>.
     */
    public static <T> Optional<Pair<T, List<T>>> ejectFirst(List<T> list) {
        // An empty list gives an empty Optional. Otherwise the tail is an immutable copy,
        // independent of the source: [a, b, c] gives (a, [b, c]), and [a] gives (a, []). The head
        // may be null, but List.copyOf throws on a null anywhere in the tail.
        return OptionalUtils.of(!list.isEmpty(), () -> list).map((List<T> nonEmptyList) -> {
            final int count = nonEmptyList.size();
            return Pair.create(
                    nonEmptyList.get(0),
                    count > 1
                            ? List.copyOf(nonEmptyList.subList(1, count))
                            : Collections.emptyList()
            );
        });
    }
}
