/*
 * Adds map operations to an expression whose result is a map of type M. Like the list methods,
 * each chains an InternalLibrary step with andThen and re-types the result. Plain-value overloads
 * wrap their argument with Expressions.constant before delegating.
 */
package com.ixravio.careaware.ibus.core.expression;

import java.util.Collection;

/**
 * The {@link java.util.Map} type of expression. The following methods will all return an expression applied to the evaluated result of this
 * expression with the appropriate kind of type.
 *
 */
public interface MapExpression<T, M>
    extends Expression<T, M>
{
    default NumberExpression<T, Integer> size() {
        return (NumberExpression<T, Integer>)andThen(InternalLibrary.SIZE).asNumber();
    }

    default BooleanExpression<T> isEmpty() {
        return andThen(InternalLibrary.IS_EMPTY).asBoolean();
    }

    default BooleanExpression<T> notEmpty() {
        return isEmpty().negate();
    }

    default <V> Expression<T, V> get(Object key) {
        return get(Expressions.constant(key));
    }

    /**
     * The value type V is chosen by the caller and never checked; the key expression takes the
     * outer context T.
     */
    default <V> Expression<T, V> get(Expression<? super T, ?> key) {
        return andThen(new InternalLibrary.GetExpression(key));
    }

    default MapExpression<T, M> remove(Object key) {
        return remove(Expressions.constant(key));
    }

    /**
     * Reuses the same RemoveExpression step that ListExpression.remove uses, re-typed as a map
     * expression of the same M; removeAll likewise reuses RemoveAllExpression.
     */
    default MapExpression<T, M> remove(Expression<? super T, ?> key) {
        return andThen(new InternalLibrary.RemoveExpression(key)).asMap();
    }

    default MapExpression<T, M> removeAll(Collection<?> keys) {
        return removeAll(Expressions.constant(keys));
    }

    default MapExpression<T, M> removeAll(Expression<? super T, ? extends Collection<?>> keys) {
        return andThen(new InternalLibrary.RemoveAllExpression(keys)).asMap();
    }

    /**
     * keys and values turn the map into list expressions, so list operations such as contains or
     * size can follow.
     */
    default <K> ListExpression<T, K> keys() {
        return andThen(InternalLibrary.KEYS).asList();
    }

    default <V> ListExpression<T, V> values() {
        return andThen(InternalLibrary.VALUES).asList();
    }
}
