package com.ixravio.careaware.ibus.core.expression;

/**
 * A specialized {@link ComparableExpression} for working with {@link Number} types
 *
 * @param <T> Expected parameter type
 * @param <R> Expected result type
 */
public interface NumberExpression<T, R> extends ComparableExpression<T, R> {

    /**
     * Creates a new {@link NumberExpression} which will be a multiplication of negative one
     *
     * @return An instance of {@link NumberExpression}
     */
    @SuppressWarnings("unchecked")
    default NumberExpression<T, R> negate() {
        // The unchecked cast hands the chained expression back under this interface's own type
        // parameters; andThen and asNumber do not carry them.
        return (NumberExpression<T, R>) andThen(InternalLibrary.NEGATE).asNumber();
    }

    /**
     * Creates a new {@link NumberExpression} which will be the absolute value of this {@link NumberExpression}
     *
     * @return An instance of {@link NumberExpression}
     */
    @SuppressWarnings("unchecked")
    default NumberExpression<T, R> absolute() {
        return (NumberExpression<T, R>) andThen(InternalLibrary.ABSOLUTE).asNumber();
    }

    /**
     * Add the provided number to this {@link NumberExpression} value
     *
     * @param value The number to add
     * @return An instance of {@link NumberExpression}
     */
    default NumberExpression<T, R> add(Number value) {
        return add(Expressions.constant(value));
    }

    /**
     * Add the provided expression to this {@link NumberExpression}
     *
     * @param expression An {@link Expression} to add that should result in a number
     * @return An instance of {@link NumberExpression}
     */
    @SuppressWarnings("unchecked")
    default NumberExpression<T, R> add(Expression<? super T, ? extends Number> expression) {
        // Operator.ADD works in BigDecimal and then narrows to the widest operand type, from
        // Double down to Float, Long and int. For example, Integer 2 plus Double 3.5 gives Double
        // 5.5, and Integer 2 plus Integer 3 gives Integer 5.
        return (NumberExpression<T, R>) Expressions.operator(this, Operator.ADD, expression).asNumber();
    }

    /**
     * Subtract the provided number from this {@link NumberExpression} value
     *
     * @param value The number to subtract
     * @return An instance of {@link NumberExpression}
     */
    default NumberExpression<T, R> subtract(Number value) {
        return subtract(Expressions.constant(value));
    }

    /**
     * Subtract the provided expression from this {@link NumberExpression}
     *
     * @param expression An {@link Expression} to subtract that should result in a number
     * @return An instance of {@link NumberExpression}
     */
    @SuppressWarnings("unchecked")
    default NumberExpression<T, R> subtract(Expression<? super T, ? extends Number> expression) {
        return (NumberExpression<T, R>) Expressions.operator(this, Operator.SUBTRACT, expression).asNumber();
    }

    /**
     * Multiply this {@link NumberExpression} with the provided value
     *
     * @param value A {@link Number} to multiply
     * @return An instance of {@link NumberExpression}
     */
    default NumberExpression<T, R> multiply(Number value) {
        // A null value goes into the constant unchanged. Operator arithmetic treats a single null
        // operand as zero.
        return multiply(Expressions.constant(value));
    }

    /**
     * Multiply this {@link NumberExpression} with the provided expression
     *
     * @param expression An {@link Expression} that should result in a number
     * @return An instance of {@link NumberExpression}
     */
    @SuppressWarnings("unchecked")
    default NumberExpression<T, R> multiply(Expression<? super T, ? extends Number> expression) {
        return (NumberExpression<T, R>) Expressions.operator(this, Operator.MULTIPLY, expression).asNumber();
    }

    /**
     * Divide this {@link NumberExpression} by the provided value
     *
     * @param value A {@link Number} to divide by
     * @return An instance of {@link NumberExpression}
     */
    default NumberExpression<T, R> divide(Number value) {
        return divide(Expressions.constant(value));
    }

    /**
     * Divide this {@link NumberExpression} by the provided expression
     *
     * @param expression An {@link Expression} that should result in a number
     * @return An instance of {@link NumberExpression}
     */
    @SuppressWarnings("unchecked")
    default NumberExpression<T, R> divide(Expression<? super T, ? extends Number> expression) {
        // Operator.DIVIDE rounds to MathContext.DECIMAL128, so 1/3 does not throw, but a zero
        // divisor still does. With two Integer operands the quotient is truncated back to int: 7
        // divided by 2 gives 3.
        return (NumberExpression<T, R>) Expressions.operator(this, Operator.DIVIDE, expression).asNumber();
    }

    /**
     * Determines the remainder of dividing this {@link NumberExpression} by the provided value
     *
     * @param value A {@link Number} to use to find the remainder
     * @return An instance of {@link NumberExpression}
     */
    default NumberExpression<T, R> remainder(Number value) {
        return remainder(Expressions.constant(value));
    }

    /**
     * Determines the remainder of dividing this {@link NumberExpression} by the provided expression
     *
     * @param expression An {@link Expression} that should result in a number
     * @return An instance of {@link NumberExpression}
     */
    @SuppressWarnings("unchecked")
    default NumberExpression<T, R> remainder(Expression<? super T, ? extends Number> expression) {
        // The remainder takes the sign of the dividend: -7 remainder 2 gives -1.
        return (NumberExpression<T, R>) Expressions.operator(this, Operator.REMAINDER, expression).asNumber();
    }

}
