package com.ixravio.careaware.ibus.core.expression;

/**
 * An expression whose result can be compared and converted into a number.
 *
 * @param <T> The type of the input.
 * @param <R> The type of the result.
 */
@SuppressWarnings("unchecked")
public interface ComparableExpression<T, R> extends Expression<T, R> {

    default NumberExpression<T, Byte> intoByte() {
        return andThen(InternalLibrary.INTO_BYTE).asNumber();
    }

    default NumberExpression<T, Short> intoShort() {
        return andThen(InternalLibrary.INTO_SHORT).asNumber();
    }

    default NumberExpression<T, Integer> intoInteger() {
        return andThen(InternalLibrary.INTO_INTEGER).asNumber();
    }

    default NumberExpression<T, Long> intoLong() {
        return andThen(InternalLibrary.INTO_LONG).asNumber();
    }

    default NumberExpression<T, Float> intoFloat() {
        return andThen(InternalLibrary.INTO_FLOAT).asNumber();
    }

    default NumberExpression<T, Double> intoDouble() {
        return andThen(InternalLibrary.INTO_DOUBLE).asNumber();
    }
}
