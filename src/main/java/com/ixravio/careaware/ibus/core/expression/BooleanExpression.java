package com.ixravio.careaware.ibus.core.expression;

/**
 * An expression whose result is a Boolean.
 *
 * @param <T> The type of the input.
 */
public interface BooleanExpression<T> extends Expression<T, Boolean> {

    /**
     * @return an expression that is true when this one is not.
     */
    default BooleanExpression<T> negate() {
        return Expressions.not(this);
    }
}
