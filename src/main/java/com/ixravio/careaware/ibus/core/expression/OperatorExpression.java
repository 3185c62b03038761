package com.ixravio.careaware.ibus.core.expression;

import com.ixravio.careaware.ibus.core.IBusUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A boolean qualifier that compares every left value with every right value using one relational
 * operator. With "and" set every comparison must pass; otherwise a single passing comparison is
 * enough.
 */
public class OperatorExpression<T> extends AbstractQualifier<T> {

    /**
     * Left contains the expressions whose values are compared to the {@link #right} expressions
     */
    private final List<Expression<? super T, ?>> left;
    /**
     * Operator serves as the translator between {@link ObjectPath} objects
     */
    private final Operator operator;
    /**
     * Right contains at least one expression that is the what we will use to compare to each of the {@link #left}
     * expressions
     */
    private final List<Expression<? super T, ?>> right;
    /**
     * If true, every comparison must pass in {@link #apply(Object)}; otherwise one passing comparison is enough
     */
    private final boolean and;

    /**
     * Creates a filter between two expressions and ensures that the filter is true if and only if all collection
     * expressions evaluate to a truth value.
     *
     * @param left  The expression to get the first value from for the interrogative
     * @param op    The operator which defines how items in each expression are combined (if they resolve to a collection
     *              or array)
     * @param right The expression to get the first value from for the interrogative
     * @param <T>   The type of the object being evaluated
     * @return A new {@link OperatorExpression}, never null
     * @throws IllegalArgumentException if an illegal value was found
     */
    public static <T> OperatorExpression<T> all(Expression<? super T, ?> left, Operator op,
            Collection<? extends Expression<? super T, ?>> right) {
        // A single left expression is wrapped in a singleton so both "all" overloads share one
        // constructor path.
        return new OperatorExpression<>(Collections.singleton(left), op, right, true);
    }

    /**
     * Creates a filter between two expressions and ensures that the filter is true if and only if all collection
     * expressions evaluate to a truth value.
     *
     * @param left  The expression to get the first value from for the interrogative
     * @param op    The operator which defines how items in each expression are combined (if they resolve to a collection
     *              or array)
     * @param right The expression to get the first value from for the interrogative
     * @param <T>   The type of the object being evaluated
     * @return A new {@link OperatorExpression}, never null
     * @throws IllegalArgumentException if an illegal value was found
     */
    public static <T> OperatorExpression<T> all(Collection<? extends Expression<? super T, ?>> left, Operator op,
            Collection<? extends Expression<? super T, ?>> right) {
        return new OperatorExpression<>(left, op, right, true);
    }

    /**
     * Creates a filter between two expressions and ensures that the filter is true if at least one of the
     * collection expressions evaluates to a truth value.
     *
     * @param left  The expression to get the first value from for the interrogative
     * @param op    The operator which defines how items in each expression are combined (if they resolve to a collection
     *              or array)
     * @param right The expression to get the first value from for the interrogative
     * @param <T>   The type of the object being evaluated
     * @return A new {@link OperatorExpression}, never null
     * @throws IllegalArgumentException if an illegal value was found
     */
    public static <T> OperatorExpression<T> any(Expression<? super T, ?> left, Operator op,
            Collection<? extends Expression<? super T, ?>> right) {
        return new OperatorExpression<>(Collections.singleton(left), op, right, false);
    }

    /**
     * Creates a filter between two expressions and ensures that the filter is true if at least one of the
     * collection expressions evaluates to a truth value.
     *
     * @param left  The expression to get the first value from for the interrogative
     * @param op    The operator which defines how items in each expression are combined (if they resolve to a collection
     *              or array)
     * @param right The expression to get the first value from for the interrogative
     * @param <T>   The type of the object being evaluated
     * @return A new {@link OperatorExpression}, never null
     * @throws IllegalArgumentException if an illegal value was found
     */
    public static <T> OperatorExpression<T> any(Collection<? extends Expression<? super T, ?>> left, Operator op,
            Collection<? extends Expression<? super T, ?>> right) {
        return new OperatorExpression<>(left, op, right, false);
    }

    /**
     * See {@link #OperatorExpression(Collection, Operator, Collection, boolean)}.
     *
     * @deprecated For use internally.
     */
    @SuppressWarnings("javadoc")
    @Deprecated
    public OperatorExpression(Expression<? super T, ?> left, Operator operator,
            Expression<? super T, ?> right) {
        // This constructor uses "any" semantics: and is false.
        this(Collections.singleton(left), operator, Collections.singleton(right), false);
    }

    /**
     * Creates a check between two values to see if one is equal, not equal, less than, greater than, etc. The left side
     * can be an object or a field pattern that can be resolved into a {@link ObjectPath} while the other can be either
     * item or a {@link ObjectPath}.
     *
     * @param left     The expressions to get the first value to apply to the interrogative
     * @param operator The boolean {@link Operator} used for the comparison
     * @param right    The expressions to get the first value to apply to the interrogative
     * @param and      Used to determine if all matters or if only one needs to pass for {@link #apply(Object)} to
     *                 return true.
     * @throws IllegalArgumentException if operator is null or not a {@link Operator#isBoolean()} type
     */
    public OperatorExpression(Collection<? extends Expression<? super T, ?>> left, Operator operator,
            Collection<? extends Expression<? super T, ?>> right, boolean and) {
        // The check runs before any field is set, so an arithmetic operator can never end up in a
        // qualifier.
        Operator.requireBoolean(operator);
        this.left = Expressions.unwrapAll(left);
        this.operator = operator;
        this.right = Expressions.unwrapAll(right);
        this.and = and;
    }

    public Operator getOperator() {
        return operator;
    }

    public List<Expression<? super T, ?>> getLeft() {
        return IBusUtils.unmodifiable(left);
    }

    public List<Expression<? super T, ?>> getRight() {
        return IBusUtils.unmodifiable(right);
    }

    @Override
    public boolean apply(T object) {
        // An empty left list gives "and": with all semantics it passes, and with any semantics it
        // fails.
        for (Expression<? super T, ?> leftExpression : left) {
            // A result of !and means a comparison decided the outcome. That is a failure under all
            // semantics and a success under any semantics.
            if (and != evaluateRight(leftExpression, operator, right, object, and)) {
                return !and;
            }
        }
        return and;
    }

    @Override
    public int hashCode() {
        // The and flag is part of both hashCode and equals, so "all" and "any" over the same
        // operands are different rules.
        return IBusUtils.hashCode(left, operator, right, and);
    }

    @Override
    @SuppressWarnings("SimplifiableIfStatement")
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        OperatorExpression<?> o = (OperatorExpression<?>) object;
        return IBusUtils.equal(left, o.left)
                && IBusUtils.equal(operator, o.operator)
                && IBusUtils.equal(right, o.right)
                && and == o.and;
    }

    /**
     * Evaluates the right side of the operator expression
     *
     * @param operator      The operator that is doing the evaluating
     * @param rightList     List of expressions that is being processed
     * @param object        what is being evaluated
     * @param shortCircuit  Value used to determine if the evaluation should stop early for collection
     *                      values (see {@link #apply(Object)}.
     * @param <T>           The type of the object in the expression
     * @param leftExpression The object to evaluate
     * @return The opposite of {@code shortCircuit} if the process stops early, otherwise {@code shortCircuit}
     */
    private static <T> boolean evaluateRight(Expression<? super T, ?> leftExpression, Operator operator,
            List<Expression<? super T, ?>> rightList, T object, boolean shortCircuit) {

        // The left side is evaluated once per call, but the right expressions are evaluated again
        // for each left expression.
        Object leftObject = leftExpression.evaluate(object);
        // Compare every value of a left collection
        if (leftObject instanceof Collection) {
            Collection<?> leftCollection = (Collection<?>) leftObject;
            for (Expression<? super T, ?> rightExpression : rightList) {
                Object rightObject = rightExpression.evaluate(object);
                if (rightObject instanceof Collection) {
                    Collection<?> rightAsSet = (Collection<?>) rightObject;
                    for (Object leftValue : leftCollection) {
                        for (Object rightValue : rightAsSet) {
                            if (shortCircuit != operator.apply(leftValue, rightValue)) {
                                return !shortCircuit;
                            }
                        }
                    }
                } else {
                    for (Object leftValue : leftCollection) {
                        if (shortCircuit != operator.apply(leftValue, rightObject)) {
                            return !shortCircuit;
                        }
                    }
                }
            }
        } else {
            for (Expression<? super T, ?> rightExpression : rightList) {
                Object rightObject = rightExpression.evaluate(object);
                // A single left value is compared with each element of a right Collection.
                if (rightObject instanceof Collection) {
                    // When part of a set, then compare the left side with each part of the set
                    Collection<?> rightAsSet = (Collection<?>) rightObject;
                    for (Object rightValue : rightAsSet) {
                        if (shortCircuit != operator.apply(leftObject, rightValue)) {
                            return !shortCircuit;
                        }
                    }

                } else if (shortCircuit != operator.apply(leftObject, rightObject)) {
                    return !shortCircuit;
                }
            }
        }

        // No comparison decided the outcome. That includes an empty Collection on either side,
        // which produces no comparisons at all: it passes under "all" and fails under "any".
        return shortCircuit;
    }
}
