package com.privonor.android.mobile;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Represents a value of one of two possible types (left or right).
 * An instance of Either is either an instance of left or right.
 *
 * @param <A> Type of left value.
 * @param <B> Type of Right value.
 */
public final class Either<A, B> {

    /**
     * A type specification for this class.
     **/
    @Retention(RetentionPolicy.SOURCE)
    private @interface Type {
        /**
         * Left value
         **/
        int LEFT = 0;
        /**
         * Right value
         **/
        int RIGHT = 1;
    }

    /**
     * The held single object
     */
    private final Object value;

    /**
     * Retrieves the type of the held object.
     */
    private final int type;

    /**
     * Creates a new left instance with the given value.
     *
     * @param obj The value of the new left instance.
     * @param <A> The type of value of the new left instance.
     * @param <B> The type of right value.
     * @return The created left instance.
     **/
    public static <A, B> Either<A, B> left(A obj) {
        // The value is not checked, so a null left is accepted. asLeft then throws, because
        // Optional.of rejects null.
        return new Either<>(Type.LEFT, obj);
    }

    /**
     * Creates a new right instance with the given value.
     *
     * @param obj The value of the new right instance.
     * @param <A> The type of left value.
     * @param <B> The type of the value of the new right instance.
     * @return The created right instance.
     **/
    public static <A, B> Either<A, B> right(B obj) {
        // A null right is accepted here too, and asRight throws on it.
        return new Either<>(Type.RIGHT, obj);
    }

    /**
     * If this is a left instance, returns the left value enclosed by {@link Optional}; otherwise
     * returns an empty {@link Optional}.
     **/
    public Optional<A> asLeft() { return type == Type.LEFT ? Optional.of(getLeft()) : Optional.empty(); }

    /**
     * If this is a right instance, returns the right value enclosed by {@link Optional}; otherwise
     * returns an empty {@link Optional}.
     **/
    public Optional<B> asRight() { return type == Type.RIGHT ? Optional.of(getRight()) : Optional.empty(); }

    /**
     * If this is a left instance, executes the <code>onLeft</code> callback; otherwise executes the
     * <code>onRight</code> callback.
     *
     * @param onLeft The callback to be executed in case this is a left instance
     * @param onRight The callback to be executed in case this is a right instance
     */
    public void voidFold(Consumer<? super A> onLeft, Consumer<? super B> onRight) {
        if (type == Type.LEFT) onLeft.accept(getLeft());
        else onRight.accept(getRight());
    }

    /**
     * If this is a left instance, executes the <code>onLeft</code> callback with the current
     * value; otherwise executes the <code>onRight</code> callback with the current value.
     *
     * @param onLeft The callback to be executed to transform the left value in case this is a left
     *               instance
     * @param onRight The callback to be executed to transform the right value in case this is a
     *                right instance
     */
    public <U> U fold(Function<A, ? extends U> onLeft, Function<B, ? extends U> onRight) {
        // Only the callback for the held side runs.
        return type == Type.LEFT ? onLeft.apply(getLeft()) : onRight.apply(getRight());
    }

    /**
     * If this is a left instance, transforms the left value using the given callback and returns
     * the resulting instance.
     * Otherwise returns the right instance of this with untouched values type.
     *
     * @param fn Left value mapping function
     * @param <A1> The result value type
     * @return The resulting instance of the left value transformation or the untouched right
     * instance
     */
    public <A1> Either<A1, B> mapLeft(Function<A, A1> fn) {
        // On a right instance fn is not called; the right value is rewrapped under the new left
        // type.
        return type == Type.LEFT ? Either.left(fn.apply(getLeft())) : Either.right(getRight());
    }

    /**
     * If this is a right instance, transforms the right value using the given callback and
     * returns the resulting instance.
     * Otherwise returns the left instance of this with untouched values type.
     *
     * @param fn Right value mapping function
     * @param <B1> The result value type
     * @return The resulting instance of the right value transformation or the untouched left
     * instance
     */
    public <B1> Either<A, B1> mapRight(Function<B, B1> fn) {
        // fn runs only for a right instance; a left is rewrapped under the new right type.
        return type == Type.RIGHT ? Either.right(fn.apply(getRight())) : Either.left(getLeft());
    }

    /**
     * If this is a left instance, transforms the left value using the given callback and returns
     * the resulting instance.
     * If this is a right instance, transforms the right value using the given callback and
     * returns the resulting instance.
     *
     * @param leftFn Left value mapping function
     * @param rightFn Right value mapping function
     * @param <A1> The result left value type
     * @param <B1> The result right value type
     * @return The resulting instance of the left or right value transformation
     */
    public <A1, B1> Either<A1, B1> mapBoth(Function<A, A1> leftFn, Function<B, B1> rightFn) {
        return type == Type.LEFT ? Either.left(leftFn.apply(getLeft())) :
                Either.right(rightFn.apply(getRight()));
    }

    /**
     * If this is a left instance, returns the result of applying <code>fn</code> to the left
     * value; otherwise returns the untouched right instance.
     */
    public <A1> Either<A1, B> flatMapLeft(Function<A, Either<A1, B>> fn) {
        // fn may return either side, and its result is returned as is.
        return type == Type.LEFT ? fn.apply(getLeft()) : Either.right(getRight());
    }

    /**
     * If this is a right instance, returns the result of applying <code>fn</code> to the right
     * value; otherwise returns the untouched left instance.
     */
    public <B1> Either<A, B1> flatMapRight(Function<B, Either<A, B1>> fn) {
        // A left short-circuits here and fn is never called, which is what chains of right-side
        // steps rely on.
        return type == Type.RIGHT ? fn.apply(getRight()) : Either.left(getLeft());
    }

    /**
     * Executes a callback only if this is a left instance, giving it the value as an argument.
     *
     * @param onLeftAction The action to be executed in case this is a left instance
     */
    public void ifLeft(Consumer<? super A> onLeftAction) {
        if (type == Type.LEFT) onLeftAction.accept(getLeft());
    }

    /**
     * Executes a callback only if this is a right instance, giving it the value as an argument.
     *
     * @param onRightAction The action to be executed in case this is a right instance
     */
    public void ifRight(Consumer<? super B> onRightAction) {
        if (type == Type.RIGHT) onRightAction.accept(getRight());
    }

    /**
     * Retrieves the held value as a left value.
     * Only meaningful in case this is a left instance; the value is not checked.
     *
     * @return The held value
     */
    @SuppressWarnings("unchecked")
    public A getLeft() {
        // The cast is unchecked and erased, so calling this on a right instance does not fail
        // here. A ClassCastException appears only where the caller uses the value as A.
        return (A)value;
    }

    /**
     * Retrieves the held value as a right value.
     * Only meaningful in case this is a right instance; the value is not checked.
     *
     * @return The held value
     */
    @SuppressWarnings("unchecked")
    public B getRight() {
        // Same as getLeft: check isRight first.
        return (B)value;
    }

    /**
     * Retrieves the current left value in case this is a left instance.
     * Otherwise returns the value applied to the given mapping function.
     *
     * @return The left value or the value of applying the callback in case of a right value
     */
    public A getLeftOr(Function<B, A> mapRightFn) {
        // Identity on the left side; mapRightFn runs only for a right instance.
        return fold((v) -> v, mapRightFn);
    }

    /**
     * Retrieves the current right value in case this is a right instance.
     * Otherwise returns the value applied to the given mapping function.
     *
     * @return The right value or the value of applying the callback in case of a left value
     */
    public B getRightOr(Function<A, B> mapLeftFn) {
        return fold(mapLeftFn, (v) -> v);
    }

    /**
     * Retrieves the current right value in case this is a right instance.
     * Otherwise returns <code>defaultValue</code>.
     *
     * @return The right value or <code>defaultValue</code> in case of a left value
     */
    public B getRightOr(B defaultValue) { return fold((a) -> defaultValue, (v) -> v); }

    /**
     * Wraps the passed nullable object in this container type.
     * Creates a left instance if the passed value is <code>null</code>; otherwise creates a right
     * instance.
     *
     * @param value The nullable object to be wrapped
     * @param fn The callback to be executed to produce a left value in case the passed value is
     *           <code>null</code>.
     * @return A container, either left instance of this is <code>null</code>; otherwise, right
     * instance.
     */
    public static <A, B> Either<A, B> ofNullable(B value, Supplier<? extends A> fn) {
        // fn is called only when value is null. Its result is not checked, so a left holding null
        // is possible.
        return value == null ? Either.left(fn.get()) : Either.right(value);
    }

    /**
     * Creates a right instance from <code>rightFn</code> if <code>predicate</code> is true;
     * otherwise creates a left instance from <code>leftFn</code>.
     *
     * @param predicate The condition choosing the instance type
     * @param leftFn The callback to be executed to produce a left value
     * @param rightFn The callback to be executed to produce a right value
     * @return A container, either right instance if <code>predicate</code> is true; otherwise,
     * left instance.
     */
    public static <A, B> Either<A, B> ofBoolean(boolean predicate, Supplier<? extends A> leftFn, Supplier<? extends B> rightFn) {
        // Only the supplier for the chosen side is called.
        return predicate ? Either.right(rightFn.get()) : Either.left(leftFn.get());
    }

    /**
     * Wraps the passed {@link Optional} in this container type.
     * Creates a right instance if the passed value is present; otherwise creates a left instance
     * by applying <code>lazyLeft</code> callback.
     *
     * @param optional The caller object
     * @param lazyLeft The callback to be executed to produce a left value if this is not a right
     * @return A container, either right instance if the passed value is present; otherwise, left
     * instance.
     */
    public static <A, B> Either<A, B> ofOptional(Optional<B> optional, Supplier<A> lazyLeft) {
        return OptionalUtils.fold(optional, Either::right, () -> Either.left(lazyLeft.get()));
    }

    /**
     * Returns <code>true</code> if this is a left instance.
     * Returns <code>false</code> if this is a right instance.
     *
     * @return <code>true</code> if this is a left instance; otherwise, <code>false</code>
     */
    public boolean isLeft() { return type == Type.LEFT; }

    /**
     * Returns <code>true</code> if this is a right instance.
     * Returns <code>false</code> if this is a left instance.
     *
     * @return <code>true</code> if this is a right instance; otherwise, <code>false</code>
     */
    public boolean isRight() { return type == Type.RIGHT; }

    /**
     * Transforms a collection of {@link Either} elements into an {@link Either} of collection.
     * In case any of the elements of the collection is a left instance, collapses the values into
     * the first occurred.
     *
     * @param elements The non-null one-layer collection of elements of this same type.
     * @return The instance of one of this type, with B1 object list of the right values, or the
     * first occurred left value within the <code>elements</code>.
     * @throws RuntimeException In case <code>elements</code> is <code>null</code>.
     */
    public static <A, B> Either<A, List<B>> merge(List<Either<A, B>> elements) {
       // Folds left to right from Right(empty list). Once the accumulator is a left, flatMapRight
       // passes it on unchanged, so the first left in list order wins. For example, [R1, L1, R2,
       // L2] gives L1, [R1, R2] gives Right([1, 2]), and an empty list gives Right of an immutable
       // empty list. Each step copies the list, so n items cost O(n²) copying.
       return elements.stream().reduce(
               Either.right(Collections.emptyList()),
               (_acc, _item) -> _acc.flatMapRight(acc -> _item.mapRight(item -> {
                   // A fresh list at each step leaves the immutable seed and earlier accumulators
                   // untouched.
                   final List<B> tmp = new ArrayList<>(acc.size() + 1);
                   tmp.addAll(acc);
                   tmp.add(item);
                   return tmp;
               })), (_accOuter, _itemOuter) -> _accOuter.flatMapRight(accOuter -> _itemOuter.mapRight(itemOuter -> {
                   // Only parallel streams run this combiner. It keeps the left part's error ahead
                   // of the right part's.
                   final List<B> tmp = new ArrayList<>(accOuter.size() + itemOuter.size());
                   tmp.addAll(accOuter);
                   tmp.addAll(itemOuter);
                   return tmp;
               }))
       );
    }

    /**
     * Creates a new instance of the given type holding the given value.
     **/
    private <T> Either(@Type int type, T value) {
        // Private, so only left and right create instances. type is therefore always LEFT or
        // RIGHT, which the two-way checks above assume.
        this.type = type;
        this.value = value;
    }
}
