package com.ixravio.careaware.ibus.core.expression;

import com.ixravio.careaware.ibus.core.parsable.Parsable;
import com.ixravio.careaware.ibus.core.parsable.ParsableFormatter;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

/**
 * A function that computes a result from an input, with no side effects. Expressions are built with {@link Expressions}
 * and chained with {@link #andThen(Expression)}; the {@code as} methods only assert the type of the result, the
 * {@code into} methods convert it.
 *
 * @param <T> The type of the input.
 * @param <R> The type of the result.
 */
public interface Expression<T, R> extends Parsable {

    /**
     * @param object The input.
     * @return the result for the input.
     */
    R evaluate(T object);

    /**
     * @return the simplest expression that is equivalent to this one.
     */
    @SuppressWarnings("rawtypes")
    default Expression unwrap() {
        return this;
    }

    /**
     * @return an expression that evaluates this one and hands its result to {@code after}.
     */
    default <R2> Expression<T, R2> andThen(Expression<? super R, ? extends R2> after) {
        return InternalLibrary.ExpressionThenExpression.create(this, after);
    }

    /**
     * @return a statement that evaluates this expression and runs the statements with its result.
     */
    @SuppressWarnings("unchecked")
    default ExecutionStatement<T> andThen(ExecutionStatement<? super R>... after) {
        return andThen(Arrays.asList(after));
    }

    /**
     * @return a statement that evaluates this expression and runs the statements with its result.
     */
    @SuppressWarnings("unchecked")
    default ExecutionStatement<T> andThen(Collection<? extends ExecutionStatement<? super R>> after) {
        return new InternalLibrary.ExpressionThenStatement<T, R>(this, Expressions.<R>composeStatements(after)).unwrap();
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    default BooleanExpression asBoolean() {
        return this instanceof BooleanExpression ? (BooleanExpression) this : new InternalLibrary.BooleanWrapperExpression(this);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    default StringExpression asString() {
        return this instanceof StringExpression ? (StringExpression) this : new InternalLibrary.StringWrapperExpression(this);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    default NumberExpression asNumber() {
        return this instanceof NumberExpression ? (NumberExpression) this : new InternalLibrary.NumberWrapperExpression(this);
    }

    @SuppressWarnings("rawtypes")
    default NumberExpression asInteger() {
        return asNumber();
    }

    @SuppressWarnings("rawtypes")
    default NumberExpression asLong() {
        return asNumber();
    }

    @SuppressWarnings("rawtypes")
    default NumberExpression asDouble() {
        return asNumber();
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    default ComparableExpression asComparable() {
        return this instanceof ComparableExpression ? (ComparableExpression) this : new InternalLibrary.ComparableWrapperExpression(this);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    default ListExpression asList() {
        return this instanceof ListExpression ? (ListExpression) this : new InternalLibrary.ListWrapperExpression(this);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    default MapExpression asMap() {
        return this instanceof MapExpression ? (MapExpression) this : new InternalLibrary.MapWrapperExpression(this);
    }

    /**
     * @return this object as an expression of the requested types.
     */
    @SuppressWarnings("unchecked")
    default <T2, R2> Expression<T2, R2> asExpression() {
        return (Expression<T2, R2>) this;
    }

    /**
     * @return an expression that is true when the result is an element of {@code values}.
     */
    default BooleanExpression<T> isIn(Collection<?> values) {
        return isIn(InternalLibrary.<T, Collection<?>>constant(values));
    }

    /**
     * @return an expression that is true when the result is an element of the collection that {@code values} gives.
     */
    @SuppressWarnings("unchecked")
    default BooleanExpression<T> isIn(Expression<? super T, ? extends Collection<?>> values) {
        return new InternalLibrary.IsInExpression<T>(this, values).asBoolean();
    }

    default BooleanExpression<T> notIn(Collection<?> values) {
        return isIn(values).negate();
    }

    default BooleanExpression<T> notIn(Expression<? super T, ? extends Collection<?>> values) {
        return isIn(values).negate();
    }

    /**
     * @return an expression that converts the result into a Boolean: only {@code true} or "true" in any case is true.
     */
    @SuppressWarnings("unchecked")
    default BooleanExpression<T> intoBoolean() {
        return andThen(InternalLibrary.INTO_BOOLEAN).asBoolean();
    }

    /**
     * @return an expression that converts the result into its String form.
     */
    @SuppressWarnings("unchecked")
    default StringExpression<T> intoString() {
        return andThen(InternalLibrary.INTO_STRING).asString();
    }

    /**
     * The base of the expression classes. Two expressions of the same class are equal unless the class compares more;
     * expressions of different classes never are.
     *
     * @param <T> The type of the input.
     * @param <R> The type of the result.
     */
    public static abstract class AbstractExpression<T, R> implements Expression<T, R>, Serializable {

        private static final long serialVersionUID = 1L;

        public AbstractExpression() {
        }

        @Override
        public abstract String format(ParsableFormatter formatter);

        @Override
        public int hashCode() {
            return getClass().hashCode();
        }

        @Override
        public boolean equals(Object object) {
            return this == object || (object != null && getClass() == object.getClass());
        }

        @Override
        public String toString() {
            return ParsableFormatter.DEFAULT.format(this);
        }
    }
}
