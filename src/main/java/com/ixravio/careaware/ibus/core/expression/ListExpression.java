/*
 * Adds list operations to an expression whose result is a List. Each method builds a new
 * expression by chaining an InternalLibrary step with andThen; that step runs on the list this
 * expression evaluates to. The chain is then re-typed with asList, asBoolean, asInteger, asNumber
 * or asComparable, so further typed calls stay available. These methods only compose and evaluate
 * nothing, so the receiving expression is left as it was and can be reused. Overloads taking a
 * plain value wrap it with Expressions.constant and delegate to the expression form, and each
 * negated test is the positive test followed by negate().
 */
package com.ixravio.careaware.ibus.core.expression;

import com.ixravio.careaware.ibus.core.IBusUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The list type of expression. The provided methods will all return another type of expression based on the evaluated value of this expression.
 *
 * All expressions in the context of this object's methods are assumed to be using expressions from {@link Expressions}.
 *
 */
public interface ListExpression<T, O>
    extends Expression<T, List<O>>
{
    /**
     * The SIZE step's result is re-typed only as a general number and then cast, unchecked, to an
     * Integer number expression, whereas indexOf re-types with asInteger.
     */
    default NumberExpression<T, Integer> size() {
        return (NumberExpression<T, Integer>)andThen(InternalLibrary.SIZE).asNumber();
    }

    default BooleanExpression<T> isEmpty() {
        return andThen(InternalLibrary.IS_EMPTY).asBoolean();
    }

    /**
     * Built from the same IS_EMPTY step as isEmpty, with negate() applied to that boolean
     * expression.
     */
    default BooleanExpression<T> notEmpty() {
        return isEmpty().negate();
    }

    default Expression<T, O> getAt(Integer index) {
        return getAt(Expressions.constant(index));
    }

    /**
     * The index expression is typed to take the outer context T, not the list, while
     * GetAtExpression is applied to the list produced by this expression.
     */
    default Expression<T, O> getAt(Expression<? super T, Integer> index) {
        return andThen(new InternalLibrary.GetAtExpression(index));
    }

    /**
     * A raw element is wrapped as a constant expression, so both overloads share the single
     * ContainsExpression path.
     */
    default BooleanExpression<T> contains(O element) {
        return contains(Expressions.constant(element));
    }

    default BooleanExpression<T> contains(Expression<? super T, ? extends O> element) {
        return andThen(new InternalLibrary.ContainsExpression(element)).asBoolean();
    }

    default BooleanExpression<T> notContains(O element) {
        return notContains(Expressions.constant(element));
    }

    default BooleanExpression<T> notContains(Expression<? super T, ? extends O> element) {
        return contains(element).negate();
    }

    default BooleanExpression<T> containsAny(Collection<?> collection) {
        return containsAny(Expressions.constant(collection));
    }

    default BooleanExpression<T> containsAny(Expression<? super T, ? extends Collection<?>> collection) {
        return andThen(new InternalLibrary.ContainsAnyExpression(collection)).asBoolean();
    }

    default BooleanExpression<T> notContainsAny(Collection<?> collection) {
        return notContainsAny(Expressions.constant(collection));
    }

    default BooleanExpression<T> notContainsAny(Expression<? super T, ? extends Collection<?>> collection) {
        return containsAny(collection).negate();
    }

    default BooleanExpression<T> containsAll(Collection<?> collection) {
        return containsAll(Expressions.constant(collection));
    }

    default BooleanExpression<T> containsAll(Expression<? super T, ? extends Collection<?>> collection) {
        return andThen(new InternalLibrary.ContainsAllExpression(collection)).asBoolean();
    }

    default BooleanExpression<T> notContainsAll(Collection<?> collection) {
        return notContainsAll(Expressions.constant(collection));
    }

    default BooleanExpression<T> notContainsAll(Expression<? super T, ? extends Collection<?>> collection) {
        return containsAll(collection).negate();
    }

    default NumberExpression<T, Integer> indexOf(O element) {
        return indexOf(Expressions.constant(element));
    }

    default NumberExpression<T, Integer> indexOf(Expression<? super T, ? extends O> element) {
        return andThen(new InternalLibrary.IndexOfExpression(element)).asInteger();
    }

    /**
     * Returns a ListExpression chained onto this one, so the result can be queried further;
     * whether the source list itself is changed is decided inside the InternalLibrary step, not
     * here.
     */
    default ListExpression<T, O> add(O element) {
        return add(Expressions.constant(element));
    }

    default ListExpression<T, O> add(Expression<? super T, ? extends O> element) {
        return andThen(new InternalLibrary.AddExpression(element)).asList();
    }

    default ListExpression<T, O> addAll(Collection<? extends O> collection) {
        return addAll(Expressions.constant(collection));
    }

    default ListExpression<T, O> addAll(Expression<? super T, ? extends Collection<? extends O>> collection) {
        return andThen(new InternalLibrary.AddAllExpression(collection)).asList();
    }

    default ListExpression<T, O> removeAt(Integer index) {
        return removeAt(Expressions.constant(index));
    }

    default ListExpression<T, O> removeAt(Expression<? super T, Integer> index) {
        return andThen(new InternalLibrary.RemoveAtExpression(index)).asList();
    }

    default ListExpression<T, O> remove(O element) {
        return remove(Expressions.constant(element));
    }

    default ListExpression<T, O> remove(Expression<? super T, ? extends O> element) {
        return andThen(new InternalLibrary.RemoveExpression(element)).asList();
    }

    default ListExpression<T, O> removeAll(Collection<? extends O> collection) {
        return removeAll(Expressions.constant(collection));
    }

    default ListExpression<T, O> removeAll(Expression<? super T, ? extends Collection<?>> collection) {
        return andThen(new InternalLibrary.RemoveAllExpression(collection)).asList();
    }

    /**
     * Delegates to removeAll with a constant two-entry list holding null and the empty string, so
     * the outcome for an entry follows RemoveAllExpression's matching rule.
     */
    default ListExpression<T, O> removeAllEmpty() {
        return removeAll(Expressions.constant(IBusUtils.asList(new String[]{null, ""})));
    }

    /**
     * A null bound is passed on as a null expression rather than being wrapped by
     * Expressions.constant, so SubListExpression receives null for an omitted index.
     */
    default ListExpression<T, O> subList(Integer fromIndex, Integer toIndex) {
        return subList(
                fromIndex != null ? Expressions.constant(fromIndex) : null,
                toIndex != null ? Expressions.constant(toIndex) : null);
    }

    default ListExpression<T, O> subList(Expression<? super T, Integer> fromIndex, Expression<? super T, Integer> toIndex) {
        return andThen(new InternalLibrary.SubListExpression(fromIndex, toIndex)).asList();
    }

    default ListExpression<T, O> sorted() {
        return andThen(InternalLibrary.SORTED).asList();
    }

    default ListExpression<T, O> distinct() {
        return andThen(InternalLibrary.DISTINCT).asList();
    }

    /**
     * The number type N is picked by the caller and only cast, unchecked, onto the result of the
     * SUM step; average follows the same pattern with AVERAGE.
     */
    default <N extends Number> NumberExpression<T, N> sum() {
        return (NumberExpression<T, N>)andThen(InternalLibrary.SUM).asNumber();
    }

    default <N extends Number> NumberExpression<T, N> average() {
        return (NumberExpression<T, N>)andThen(InternalLibrary.AVERAGE).asNumber();
    }

    /**
     * min and max return comparable expressions, so comparison operators can be chained onto the
     * chosen entry.
     */
    default <R> ComparableExpression<T, R> min() {
        return andThen(InternalLibrary.MIN).asComparable();
    }

    default <R> ComparableExpression<T, R> max() {
        return andThen(InternalLibrary.MAX).asComparable();
    }

    /**
     * The mapper's context type is the entry type O, not T, so it is written against a single list
     * entry, and the result is re-typed as a list of V.
     */
    default <V> ListExpression<T, V> map(Expression<? super O, ? extends V> mapper) {
        return andThen(new InternalLibrary.MapperExpression(mapper)).asList();
    }

    default ListExpression<T, O> intoList() {
        return andThen(InternalLibrary.INTO_LIST).asList();
    }

    /**
     * The varargs form wraps the array with Arrays.asList and delegates to the collection form
     * below.
     */
    @SuppressWarnings("unchecked")
    default ExecutionStatement<T> forEach(ExecutionStatement<? super O>... statements) {
        return forEach(Arrays.asList(statements));
    }

    /**
     * Creates an execution statement that will execute all of the provided statements for each of the entries in the resulting list. The context
     * for each invoke will be the entry value.
     *
     * @param statements The statements to be executed.
     * @return A loop statement construct that will invoke all of the statements for each of the resulting list entries.
     * @see Expressions#composeStatements(Collection)
     */
    default ExecutionStatement<T> forEach(Collection<? extends ExecutionStatement<? super O>> statements) {
        // The statements are merged by composeStatements, which builds a ComposedStatement and
        // returns its unwrapped form; that one statement is then handed to ForEachStatement as a
        // chained step.
        return andThen(new InternalLibrary.ForEachStatement(Expressions.composeStatements(statements)));
    }
}
