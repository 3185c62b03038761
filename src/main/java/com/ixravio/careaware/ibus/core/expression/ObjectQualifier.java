package com.ixravio.careaware.ibus.core.expression;

import com.ixravio.careaware.ibus.core.IBusUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An {@link AbstractQualifier} which provides a convenience of {@link #key(String...) keys} and objects (well... {@link
 * OperatorExpression}s).
 *
 * @param <T> The parameter type of the object being qualified
 */
public class ObjectQualifier<T> extends AbstractQualifier<T> {

    /**
     * The keys to use in {@link #filter(Map)}
     */
    private Set<String> keys;
    /**
     * The expressions to use in {@link #apply(Object)}
     */
    private List<OperatorExpression<T>> expressions;

    /**
     * Creates a new {@link ObjectQualifier} for a specified type.
     *
     * @param <O> Type of the object which matters for {@link #apply(Object)}
     * @return A new {@link ObjectQualifier} instance, never null
     */
    public static <O> ObjectQualifier<O> newInstance() {
        // A new instance has neither keys nor expressions, so matchesAll() is true and apply
        // passes every object.
        return new ObjectQualifier<>();
    }

    /**
     * Creates a filter based on a set of keys found in a {@link Map}.
     *
     * @param keys The keys, if empty, then no matches
     * @return The same {@link ObjectQualifier}
     */
    public ObjectQualifier<T> key(String... keys) {
        // An empty array still sets keys, to an empty set, so matchesNone() becomes true and
        // filter keeps nothing.
        return key(Arrays.asList(keys));
    }

    /**
     * See {@link #key(String...)}
     *
     * @param keys Keys for filtering
     * @return The same {@link ObjectQualifier}
     */
    public ObjectQualifier<T> key(Collection<String> keys) {
        // This replaces any earlier keys rather than adding to them. The copy drops duplicates,
        // keeps the given order, and is not affected by later changes to the argument.
        this.keys = new LinkedHashSet<>(keys);
        return this;
    }

    /**
     * Returns set of keys for filtering. If {@link #key(String...)} was called, then the keys is equal to its value.
     * Otherwise, an empty set is returned.
     *
     * @return An immutable {@link Set} of Strings; never null
     */
    public Set<String> getKeys() {
        // Null means key was never called and an empty set means it was called with nothing. This
        // method hides that difference, so use matchesAll or matchesNone to tell them apart.
        return keys != null
                ? Collections.unmodifiableSet(keys)
                : Collections.emptySet();
    }

    /**
     * Creates a filter based on the similarity of one field being equal to something. Example:
     *
     * <pre>
     * myQualifier.equal("name", "value");
     * </pre>
     *
     * @param fieldPattern The dotted-path to a field
     * @param compareTo    The value to used for comparing the field with
     * @param <V>          The type of the value being compared to
     * @return The same {@link ObjectQualifier}; never null
     */
    public <V extends Comparable<V>> ObjectQualifier<T> equal(String fieldPattern, V compareTo) {
        //We want to avoid ambiguity with the next method that takes in objects
        return equal(fieldPattern, (Object) compareTo);
    }

    /**
     * Similar to the other {@link #equal(String, Comparable)} but can operate on any object.
     *
     * @param fieldPattern The dotted-path to a field
     * @param compareTo    The value to used for comparing the field with
     * @param <V>          The type of the value being compared to
     * @return The same {@link ObjectQualifier}; never null
     */
    public <V> ObjectQualifier<T> equal(String fieldPattern, V compareTo) {
        // Both equal overloads end here with a single constant. Calling it twice with the same
        // field and value adds only one rule.
        return addExpression(fieldPattern, Operator.EQUAL, Collections.singleton(compareTo));
    }

    /**
     * See {@link #in(String, Collection)}.
     *
     * @param fieldPattern The dotted-path to a field
     * @param compareTo    The values to used for comparing the field with
     * @param <V>          The type of the value being compared to
     * @return The same {@link ObjectQualifier}
     */
    public <V extends Comparable<V>> ObjectQualifier<T> in(String fieldPattern, V... compareTo) {
        return in(fieldPattern, Arrays.asList(compareTo));
    }

    /**
     * Works similar to {@link #in(String, Comparable[])} except it can work with any object.
     *
     * @param fieldPattern The dotted-path to a field
     * @param compareTo    The values to used for comparing the field with
     * @param <V>          The type of the value being compared to
     * @return The same {@link ObjectQualifier}
     */
    public <V> ObjectQualifier<T> in(String fieldPattern, V... compareTo) {
        return in(fieldPattern, Arrays.asList(compareTo));
    }

    /**
     * In checks whether an object is equal to one of the expected values.
     *
     * @param fieldPattern The dotted-path to a field
     * @param compareTo    The values to used for comparing the field with
     * @param <V>          The type of the value being compared to
     * @return The same {@link ObjectQualifier}
     */
    public <V> ObjectQualifier<T> in(String fieldPattern, Collection<V> compareTo) {
        // The field passes if it equals any one of the values. An empty collection gives a rule
        // with no right side, and that rule fails for every object.
        return addExpression(fieldPattern, Operator.EQUAL, compareTo);
    }

    /**
     * See {@link #like(String, Collection)}.
     *
     * @param fieldPattern The dotted-path to a field
     * @param compareTo    The patterns to used for comparing the field with
     * @param <V>          The type of the value being compared to
     * @return The same {@link ObjectQualifier}
     */
    public <V extends Comparable<V>> ObjectQualifier<T> like(String fieldPattern, V... compareTo) {
        return like(fieldPattern, Arrays.asList(compareTo));
    }

    /**
     * Like checks whether an object passes one of the patterns.
     *
     * @param fieldPattern The dotted-path to a field
     * @param compareTo    The patterns to used for comparing the field with
     * @param <V>          The type of the value being compared to
     * @return The same {@link ObjectQualifier}
     */
    public <V extends Comparable<V>> ObjectQualifier<T> like(String fieldPattern, Collection<V> compareTo) {
        // Each value is used as a pattern for Operator.LIKE. A field passes if it fits any one of
        // the patterns.
        return addExpression(fieldPattern, Operator.LIKE, compareTo);
    }

    /**
     * Requires the field to be less than the given value.
     *
     * @param fieldPattern The dotted-path to a field
     * @param compareTo    The value to used for comparing the field with
     * @param <V>          The type of the value being compared to
     * @return The same {@link ObjectQualifier}
     */
    public <V extends Comparable<V>> ObjectQualifier<T> lessThan(String fieldPattern, V compareTo) {
        // A null field fails this rule when the given value is not null, because a single null
        // only satisfies NOT_EQUAL.
        return addExpression(fieldPattern, Operator.LESS_THAN, Collections.singleton(compareTo));
    }

    /**
     * Requires the field to be less than or equal to the given value.
     *
     * @param fieldPattern The dotted-path to a field
     * @param compareTo    The value to used for comparing the field with
     * @param <V>          The type of the value being compared to
     * @return The same {@link ObjectQualifier}
     */
    public <V extends Comparable<V>> ObjectQualifier<T> lessOrEqual(String fieldPattern, V compareTo) {
        return addExpression(fieldPattern, Operator.LESS_THAN_EQUAL, Collections.singleton(compareTo));
    }

    /**
     * Requires the field to be greater than the given value.
     *
     * @param fieldPattern The dotted-path to a field
     * @param compareTo    The value to used for comparing the field with
     * @param <V>          The type of the value being compared to
     * @return The same {@link ObjectQualifier}
     */
    public <V extends Comparable<V>> ObjectQualifier<T> greaterThan(String fieldPattern, V compareTo) {
        return addExpression(fieldPattern, Operator.GREATER_THAN, Collections.singleton(compareTo));
    }

    /**
     * Requires the field to be greater than or equal to the given value.
     *
     * @param fieldPattern The dotted-path to a field
     * @param compareTo    The value to used for comparing the field with
     * @param <V>          The type of the value being compared to
     * @return The same {@link ObjectQualifier}
     */
    public <V extends Comparable<V>> ObjectQualifier<T> greaterOrEqual(String fieldPattern, V compareTo) {
        return addExpression(fieldPattern, Operator.GREATER_THAN_EQUAL, Collections.singleton(compareTo));
    }

    /**
     * Returns the list of {@link OperatorExpression}s found in this {@link ObjectQualifier}.
     *
     * @return See description
     */
    public List<OperatorExpression<T>> getExpressions() {
        // Unmodifiable to avoid shooting ourselves in the foot
        return IBusUtils.unmodifiable(expressions);
    }

    /**
     * Will stop executing the interrogatives if one fails. An {@link ObjectQualifier} does not contain any expressions,
     * then it will always return true.
     *
     * @param object The object to test against
     * @return true if the object passes all rules or no rules exists
     */
    @Override
    public boolean apply(T object) {
        // Rules are joined by AND and checked in the order they were added. Checking stops at the
        // first rule that fails.
        if (expressions != null) {
            for (OperatorExpression<T> expression : expressions) {
                if (!expression.apply(object)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * If keys were set, then only those keys found in the {@code map} paramater will be kept. Then,
     * super.{@link AbstractQualifier#filter(Map)} is applied.
     *
     * @param map See description
     * @param <K> Type of the keys found in the {@link Map}
     * @param <O> Type of the values found in the {@link Map}
     * @return The filtered {@link Map}
     */
    @Override
    public <K, O extends T> Map<K, O> filter(Map<K, O> map) {
        // A null map, or a qualifier without keys, goes straight to super.filter unchanged.
        Map<K, O> filtered = map;
        if (keys != null && map != null) {
            // The result follows the order of the keys, not the map's order. Keys missing from the
            // map are skipped, and so are keys whose value is null.
            filtered = new LinkedHashMap<>(map.size());
            for (String key : keys) {
                @SuppressWarnings("unchecked")
                O value = map.get(key);
                if (value != null) {
                    filtered.put((K) key, value);
                }
            }
        }
        // The key filtering runs first, so super.filter only sees the entries that were kept.
        return super.filter(filtered);
    }

    /**
     * If {@link #getKeys()} or {@link #getExpressions()} were set but are empty, then this returns true.
     *
     * @return True if we will always return an empty collection when {@link #filter(Map)} is called
     */
    public boolean matchesNone() {
        // An empty key set is enough on its own: filter then hands super.filter an empty map.
        return (keys != null && keys.isEmpty()) || (expressions != null && expressions.isEmpty());
    }

    /**
     * If neither keys nor expressions were set, then this will return true.
     *
     * @return true if nothing is filtered out
     */
    public boolean matchesAll() {
        // An empty key set counts as set, so key() called with no arguments makes this false.
        return keys == null && expressions == null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ObjectQualifier<T> copy() {
        // Keys go through key(...), which builds a new set, so the copy and the original never
        // share their key set.
        ObjectQualifier<T> copy = new ObjectQualifier<>();
        if (keys != null) {
            copy.key(keys);
        }
        if (expressions != null) {
            copy.expressions = IBusUtils.copyList(expressions);
        }
        return copy;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return IBusUtils.hashCode(keys, expressions);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // The exact class is compared, so a subclass instance never equals an ObjectQualifier.
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        ObjectQualifier<?> o = (ObjectQualifier<?>) object;
        return IBusUtils.equal(keys, o.keys) && IBusUtils.equal(expressions, o.expressions);
    }

    /**
     * Adds an expression which passes if the field matches any of the given values.
     *
     * @param fieldPattern The dotted-path to a field
     * @param collection   The value to used for comparing the field with
     * @param operator     The boolean {@link Operator} used for the comparison
     * @param <R>          The type of the value being compared to
     * @return The same {@link ObjectQualifier}; never null
     * @throws IllegalArgumentException if the operator is not a boolean operator
     */
    private <R> ObjectQualifier<T> addExpression(String fieldPattern, Operator operator, Collection<R> collection) {
        // A null collection throws here. Each value, null included, becomes its own constant
        // expression.
        List<Expression<T, R>> constants = new ArrayList<>(collection.size());
        for (R object : collection) {
            constants.add(Expressions.constant(object));
        }
        // One field expression is on the left and the constants are on the right, with "any"
        // semantics. If the field resolves to a Collection, a single element matching a single
        // constant is enough.
        OperatorExpression<T> expression = OperatorExpression.any(
                Collections.singleton(Expressions.field(fieldPattern)),
                operator,
                constants
        );
        // The list stays null until the first rule is added, which keeps matchesAll() true until
        // then.
        if (expressions == null) {
            expressions = IBusUtils.asList(expression);
        } else if (!expressions.contains(expression)) {
            expressions.add(expression);
        }
        return this;
    }
}
