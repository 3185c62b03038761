package com.ixravio.careaware.ibus.core.expression;

import com.ixravio.careaware.ibus.core.ContextMap;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.parsable.ParsableFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Factory for getting expressions.
 *
 */
public class Expressions
{
    /**
     * Shared by every thisValue() call. It returns its input unchanged, so handing it out under
     * any Expression<T, T> type cannot produce a value of the wrong type.
     */
    static final Expression<Object, Object> THIS = new ThisExpression();

    private Expressions() { }

    /**
     * The root context value.
     *
     * @param <T> The type of value for the context.
     * @return The root context value expression.
     */
    @SuppressWarnings("unchecked")
    public static <T> Expression<T, T> thisValue() {
        return (Expression<T, T>)THIS;
    }

    /**
     * Equivalent to invoking {@code thisValue().asString()}.
     *
     * @return The root context value expression that is asserted to be a String.
     */
    public static StringExpression<String> thisString() {
        return Expressions.<String>thisValue().asString();
    }

    /**
     * Equivalent to invoking {@code thisValue().asNumber()}.
     *
     * @param <N> The type of the number.
     * @return The root context value expression that is asserted to be a Number.
     */
    public static <N extends Number> NumberExpression<N, N> thisNumber() {
        return thisValue().<N>asNumber();
    }

    /**
     * Equivalent to invoking {@code thisValue().asInteger()}.
     *
     * @return The root context value expression that is asserted to be a Integer.
     */
    public static NumberExpression<Integer, Integer> thisInteger() {
        return Expressions.<Integer>thisValue().asInteger();
    }

    /**
     * Equivalent to invoking {@code thisValue().asLong()}.
     *
     * @return The root context value expression that is asserted to be a Long.
     */
    public static NumberExpression<Long, Long> thisLong() {
        return Expressions.<Long>thisValue().asLong();
    }

    /**
     * Equivalent to invoking {@code thisValue().asDouble()}.
     *
     * @return The root context value expression that is asserted to be a Double.
     */
    public static NumberExpression<Double, Double> thisDouble() {
        return Expressions.<Double>thisValue().asDouble();
    }

    /**
     * Equivalent to invoking {@code thisValue().asList()}.
     *
     * @param <O> The type of object List contains.
     * @return The root context value expression that is asserted to be a List.
     */
    public static <O> ListExpression<List<O>, O> thisList() {
        return thisValue().<O>asList();
    }

    /**
     * Equivalent to invoking {@code thisValue().asMap()}.
     *
     * @param <T> The type of the context value.
     * @return The root context value expression that is asserted to be a Map.
     */
    public static <T> MapExpression<T, T> thisMap() {
        return Expressions.<T>thisValue().asMap();
    }

    /**
     * An expression that represents the constant of null. Equivalent to invoking {@code constant(null)}.
     *
     * @param <T> Not used.
     * @param <R> The type of object to assert the return value is.
     * @return A constant expression of null that is asserted to one of the requested return type.
     */
    public static <T, R> Expression<T, R> alwaysNull() {
        // The cast to R leaves only the generic constant(R) overload applicable. A bare null would
        // also match the Boolean, String, number, List and Map overloads, and the call would not
        // compile as ambiguous.
        return constant((R) null);
    }

    /**
     * An expression that represents the constant of {@code true}.
     *
     * @param <T> Not used.
     * @return A boolean expression always has a result of {@code true}.
     */
    public static <T> BooleanExpression<T> alwaysTrue() {
        // true is boxed to Boolean, which selects the Boolean overload and so yields a
        // BooleanExpression.
        return constant(true);
    }

    /**
     * An expression that represents the constant of {@code false}.
     *
     * @param <T> Not used.
     * @return A boolean expression always has a result of {@code false}.
     */
    public static <T> BooleanExpression<T> alwaysFalse() {
        return constant(false);
    }

    /**
     * An expression that represents the provided object.
     *
     * @param <T> Not used.
     * @param <R> The type of object to assert the return value is.
     * @param value The value to have always be returned.
     * @return The constant expression of {@code value}.
     */
    public static <T, R> Expression<T, R> constant(R value) {
        // Overloads are chosen at compile time, so this one is used whenever the argument's static
        // type matches none of the typed overloads. An Object holding a String still gets a plain
        // Expression.
        return InternalLibrary.constant(value);
    }

    /**
     * An expression that represents the provided boolean.
     *
     * @param <T> Not used.
     * @param value The value to have always be returned.
     * @return The constant expression of {@code value}.
     */
    public static <T> BooleanExpression<T> constant(Boolean value) {
        return InternalLibrary.constant(value).asBoolean();
    }

    /**
     * An expression that represents the provided String.
     *
     * @param <T> Not used.
     * @param value The value to have always be returned.
     * @return The constant expression of {@code value}.
     */
    public static <T> StringExpression<T> constant(String value) {
        return InternalLibrary.constant(value).asString();
    }

    /**
     * An expression that represents the provided Integer.
     *
     * @param <T> Not used.
     * @param value The value to have always be returned.
     * @return The constant expression of {@code value}.
     */
    public static <T> NumberExpression<T, Integer> constant(Integer value) {
        return InternalLibrary.constant(value).asInteger();
    }

    /**
     * An expression that represents the provided Long.
     *
     * @param <T> Not used.
     * @param value The value to have always be returned.
     * @return The constant expression of {@code value}.
     */
    public static <T> NumberExpression<T, Long> constant(Long value) {
        return InternalLibrary.constant(value).asLong();
    }

    /**
     * An expression that represents the provided Double.
     *
     * @param <T> Not used.
     * @param value The value to have always be returned.
     * @return The constant expression of {@code value}.
     */
    public static <T> NumberExpression<T, Double> constant(Double value) {
        return InternalLibrary.constant(value).asDouble();
    }

    /**
     * An expression that represents the provided List.
     *
     * @param <T> Not used.
     * @param <O> The object type that of the list.
     * @param value The value to have always be returned.
     * @return The constant expression of {@code value}.
     */
    public static <T, O> ListExpression<T, O> constant(List<? extends O> value) {
        return InternalLibrary.constant(value).<O>asList();
    }

    /**
     * An expression that represents the provided ContextMap.
     *
     * @param <T> Not used.
     * @param value The value to have always be returned.
     * @return The constant expression of {@code value}.
     */
    public static <T> MapExpression<T, ContextMap> constant(ContextMap value) {
        return InternalLibrary.constant(value).<ContextMap>asMap();
    }

    /**
     * An expression that represents the provided Map.
     *
     * @param <T> Not used.
     * @param <K> The key type that of the map.
     * @param <V> The value type that of the map.
     * @param value The value to have always be returned.
     * @return The constant expression of {@code value}.
     */
    public static <T, K, V> MapExpression<T, Map<K, V>> constant(Map<? extends K, ? extends V> value) {
        return InternalLibrary.constant(value).<Map<K, V>>asMap();
    }

    /**
     * Performs a boolean "not" of the provided expression.
     *
     * @param <T> The object type that is provided as the context value for validating this expression.
     * @param expression The expression to negated.
     * @return An expression that is either a native "not" or the unwrapped
     * {@link Expressions.NotExpression#expression if the provided expression is a not}.
     */
    public static <T> BooleanExpression<T> not(Expression<? super T, Boolean> expression) {
        // Unwrapping first lets a wrapped NotExpression be recognised, so not(not(x)) returns x
        // itself instead of nesting two negations.
        @SuppressWarnings("unchecked")
        Expression<? super T, Boolean> unwrapped = (Expression<? super T, Boolean>)expression.unwrap();
        // The operand is held as an Object, so it is returned only when it really is an
        // Expression. Otherwise a new NotExpression wraps the existing one.
        if (unwrapped instanceof NotExpression
                && ((NotExpression<?>)unwrapped).expression instanceof Expression)
        {
            return ((Expression<T, Boolean>)((NotExpression<?>)unwrapped).expression).asBoolean();
        }
        return new NotExpression<T>(unwrapped);
    }

    /**
     * Performs a boolean "and" of the provided expressions, in the order the expressions were listed.
     *
     * @param <T> The object type that is provided as the context value for validating this expression.
     * @param expressions A vararg list of the expressions to "and" together.
     * @return The resulting "and" expression. If there is simply one expression provided, unwrapping the result gives that expression.
     */
    @SafeVarargs
    public static <T> BooleanExpression<T> and(Expression<? super T, Boolean>... expressions) {
        // Arrays.asList keeps the argument order, which becomes the evaluation order.
        return Expressions.<T>and(Arrays.asList(expressions));
    }

    /**
     * Performs a boolean "and" of the provided expressions, in the order the collection returns the contained expressions.
     *
     * @param <T> The object type that is provided as the context value for validating this expression.
     * @param expressions The list of expressions to "and" together.
     * @return The resulting "and" expression. If there is simply one expression provided, unwrapping the result gives that expression.
     */
    public static <T> BooleanExpression<T> and(Collection<? extends Expression<? super T, Boolean>> expressions) {
        // The constructor flattens nested ands and drops entries that unwrap to null. An empty
        // collection evaluates to true, and a single expression is handed back by unwrap().
        return new AndExpression<>(expressions);
    }

    /**
     * Performs a boolean "or" of the provided expressions, in the order the expressions were listed.
     *
     * @param <T> The object type that is provided as the context value for validating this expression.
     * @param expressions A vararg list of the expressions to "or" together.
     * @return The resulting "or" expression. If there is simply one expression provided, unwrapping the result gives that expression.
     */
    @SafeVarargs
    public static <T> BooleanExpression<T> or(Expression<? super T, Boolean>... expressions) {
        return Expressions.<T>or(Arrays.asList(expressions));
    }

    /**
     * Performs a boolean "or" of the provided expressions, in the order the collection returns the contained expressions.
     *
     * @param <T> The object type that is provided as the context value for validating this expression.
     * @param expressions The list of expressions to "or" together.
     * @return The resulting "or" expression. If there is simply one expression provided, unwrapping the result gives that expression.
     */
    public static <T> BooleanExpression<T> or(Collection<? extends Expression<? super T, Boolean>> expressions) {
        // Same flattening as and(), but an empty collection evaluates to false.
        return new OrExpression<>(expressions);
    }

    /**
     * Performs a boolean operation returning a boolean.
     *
     * @param <T> The object type that is provided as the context value for validating this expression.
     * @param left The left side of the operation.
     * @param operator The operator to be used in the expression.
     * @param right The right side of the operation.
     * @return The expression that results in a boolean.
     * @throws IllegalArgumentException If the operator is not a boolean based operator.
     */
    public static <T> BooleanExpression<T> booleanOperator(
            Expression<? super T, ?> left,
            Operator operator,
            Expression<? super T, ?> right)
    {
        // The operator is checked when the expression is built, so a non-boolean operator fails
        // with IllegalArgumentException at this call.
        Operator.requireBoolean(operator);
        return new InternalLibrary.StandardOperatorExpression<T, Boolean>(left, operator, right).asBoolean();
    }

    /**
     * Performs an operation with the provided operator.
     *
     * @param <T> The object type that is provided as the context value for validating this expression.
     * @param <R> The type of value that is to be returned
     * @param left The left side of the operation.
     * @param operator The operator to be used in the expression.
     * @param right The right side of the operation.
     * @return The expression that results in the operation.
     */
    public static <T, R> Expression<T, R> operator(
            Expression<? super T, ? extends R> left,
            Operator operator,
            Expression<? super T, ? extends R> right)
    {
        // Unlike booleanOperator, the operator is not checked here.
        return new InternalLibrary.StandardOperatorExpression<T, R>(left, operator, right);
    }

    /**
     * Creates a new variable section to be used for setting variables.
     *
     * @param <T> The object type that is provided as the context value for validating this expression and execution statements.
     * @return A newly constructed variable section.
     * @see VariableSection
     */
    public static <T> VariableSection<T> newVariableSection() {
        return new VariableSection<>();
    }

    /**
     * Formats a string using I18N formatting.
     *
     * @param <T> The object type that is provided as the context value for validating this expression.
     * @param formatPattern The pattern to be used with the String formatting.
     * @param parameters An expression that will be resolved as a Collection of parameters used for the formatting.
     * @return The string formatting expression.
     */
    public static <T> StringExpression<T> formatI18N(
            String formatPattern,
            Expression<? super T, ? extends Collection<?>> parameters)
    {
        // parameters is evaluated first, and its Collection result becomes the context of the
        // formatting step.
        return parameters.andThen(new InternalLibrary.FormatI18NExpression(formatPattern)).<String>asString();
    }

    /**
     * Provides a way to obtain a field value from the context value.
     *
     * @param <T> The object type that is provided as the context value for validating this expression.
     * @param fieldPattern The field pattern to be retrieved from the context value. See the javadoc of the expression
     * for information on how the field pattern can be structured.
     * @return An expression that will give the value identified with the provided field pattern.
     * @see FieldExpression
     */
    public static <T> FieldExpression<T> field(String fieldPattern) {
        return new FieldExpression<>(fieldPattern);
    }

    /**
     * Creates an execution statement that does nothing.
     *
     * @param <T> The object type that is provided as the context value for validating this statement.
     * @return An execution statement that takes no action.
     */
    @SuppressWarnings("unchecked")
    public static <T> ExecutionStatement<T> doNothing() {
        // One shared instance serves every T, so the cast is unchecked.
        return (ExecutionStatement<T>)InternalLibrary.DO_NOTHING;
    }

    /**
     * Creates a new when condition for the provided condition. It may be used by invoking any of the methods in {@link WhenCondition}.
     *
     * @param <T> The object type that is provided as the context value for validating this statement.
     * @param when The condition to be validated.
     * @return A new instance of {@link WhenCondition}.
     * @see WhenCondition
     */
    public static <T> WhenCondition<T> when(Expression<? super T, Boolean> when) {
        return new WhenCondition<>(when);
    }

    /**
     * Creates a new constructed statement execution that will execute all of the provided statements in the order provided.
     *
     * @param <T> The object type that is provided as the context value for validating this expression.
     * @param statements The statements to be executed.
     * @return The new constructed statement.
     */
    @SafeVarargs
    public static <T> ExecutionStatement<T> composeStatements(ExecutionStatement<? super T>... statements) {
        return Expressions.<T>composeStatements(Arrays.asList(statements));
    }

    /**
     * Creates a new constructed statement execution that will execute all of the provided statements in the order provided.
     *
     * @param <T> The object type that is provided as the context value for validating this statement.
     * @param statements The statements to be executed.
     * @return The new constructed statement.
     */
    public static <T> ExecutionStatement<T> composeStatements(Collection<? extends ExecutionStatement<? super T>> statements) {
        return new InternalLibrary.ComposedStatement<>(statements).unwrap();
    }

    /**
     * Creates a new list expression that will place all of the expressions into a list when executing the expression.
     *
     * @param <T> The object type that is provided as the context value for validating this expression
     * @param <R> The type of value that is to be returned by this list expression from the provided expressions.
     * @param expressions The mapper expressions which will have their results put into the list.
     * @return The expression to execute.
     * @see ListExpression#intoList()
     */
    @SafeVarargs
    public static <T, R> ListExpression<T, R> intoList(Expression<? super T, ? extends R>... expressions) {
        return new InternalLibrary.IntoListExpressionWithParams<T, R>(IBusUtils.asList(expressions)).asList();
    }

    /**
     * Creates a new boolean qualifier for the {@code expression}.
     *
     * After deserialization the qualifier parses the expression again from its formatted form.
     *
     * @param <T> The object type that is provided as the context value for validating this expression.
     * @param expression The evaluation to be done.
     * @return The expression qualifier.
     * @see BooleanQualifier
     */
    public static <T> BooleanQualifier<T> intoQualifier(Expression<? super T, Boolean> expression) {
        return new IntoBooleanQualifier<>(expression);
    }

    /**
     * Unwraps the {@code object}. This calls {@link Expression#unwrap()} or {@link ExecutionStatement#unwrap()} if the provided
     * object is an instance of {@link Expression} or {@link ExecutionStatement}.
     *
     * This also handles {@code null} by returning {@code null} from a {@code null} argument.
     *
     * @param <O> The type of object to unwrap.
     * @param object The object to have its unwrap method invoked.
     * @return The unwrapped object.
     * @see Expression#unwrap()
     * @see ExecutionStatement#unwrap()
     */
    @SuppressWarnings("unchecked")
    public static <O> O unwrap(O object) {
        // Anything that is neither kind is returned as-is, so plain values can go through the same
        // call.
        if (object instanceof Expression) {
            return (O)((Expression<?, ?>)object).unwrap();
        }
        if (object instanceof ExecutionStatement) {
            return (O)((ExecutionStatement<?>)object).unwrap();
        }
        return object;
    }

    /**
     * Unwraps the {@code object} in each entry. This calls {@link Expression#unwrap()} or {@link ExecutionStatement#unwrap()} if a
     * provided object is an instance of {@link Expression} or {@link ExecutionStatement}. Entries that unwrap to {@code null} are skipped.
     *
     * @param <O> The object type.
     * @param collection The objects to unwrap.
     * @return A new list of the unwrapped results
     * @see #unwrap(Object)
     */
    public static <O> List<O> unwrapAll(Collection<? extends O> collection) {
        // This is always a new mutable list, and it is empty for a null collection. Dropping null
        // results is what makes and() and or() ignore null entries.
        List<O> list = new ArrayList<>();
        if (collection != null) {
            for (O object : collection) {
                O unwrapped = unwrap(object);
                if (unwrapped != null) {
                    list.add(unwrapped);
                }
            }
        }
        return list;
    }

    /* Implementation details */

    static class NotExpression<T> extends Expression.AbstractExpression<T, Boolean> implements BooleanExpression<T> {
        /**
         * Negation of a single operand. The operand is stored unwrapped as an Object, and not()
         * relies on that to collapse a double negation.
         */
        final Object expression;

        NotExpression(Expression<? super T, Boolean> expression) {
            this.expression = expression.unwrap();
        }

        @Override
        public Boolean evaluate(final T object) {
            // A null result from the operand cannot be negated, because unboxing it throws
            // NullPointerException.
            return !InternalLibrary.apply(expression, object);
        }

        @Override
        public String format(ParsableFormatter formatter) {
            return "!" + formatter.format(expression);
        }

        @Override
        public int hashCode() {
            // The bitwise complement keeps not(x) from hashing like x; for example, a hash of 5
            // becomes -6.
            return ~IBusUtils.hashCode(expression);
        }

        @Override
        public boolean equals(Object object) {
            // The cast is reached only after super.equals has accepted the object, so super.equals
            // must reject anything that is not a NotExpression.
            return super.equals(object) && IBusUtils.equal(expression, ((NotExpression<?>)object).expression);
        }
    }

    /**
     * Short-circuit conjunction over a flattened list of operands, kept in the given order.
     */
    private static class AndExpression<T> extends Expression.AbstractExpression<T, Boolean> implements BooleanExpression<T> {
        private final List<?> expressions;

        /**
         * Flattens one level, so and(a, and(b, c)) holds [a, b, c]. One level is enough because
         * each nested AndExpression was already flattened when it was built. A one-element and
         * unwraps to its element first, so it is added as that element.
         */
        static List<Object> consolidate(Collection<?> expressions) {
            List<Object> result = new ArrayList<>();
            for (Object expression : unwrapAll(expressions)) {
                if (expression instanceof AndExpression) {
                    result.addAll(((AndExpression<?>)expression).expressions);
                } else {
                    result.add(expression);
                }
            }
            return result;
        }

        AndExpression(Collection<? extends Expression<? super T, Boolean>> expressions) {
            // Entries in this list must not change after construction, since hashCode and equals
            // both read it.
            this.expressions = consolidate(expressions);
        }

        @SuppressWarnings("unchecked")
        @Override
        public Expression<T, Boolean> unwrap() {
            // A single operand stands for the whole conjunction. The instanceof test is needed
            // because entries are held as Object.
            if (expressions.size() == 1 && expressions.get(0) instanceof Expression) {
                return (Expression<T, Boolean>)expressions.get(0);
            }
            return super.unwrap();
        }

        @Override
        public Boolean evaluate(final T object) {
            // Stops at the first false, so later operands are not evaluated and reordering entries
            // changes which ones run. An empty list yields true.
            for (int i = 0; i < expressions.size(); i++) {
                if (!InternalLibrary.apply(expressions.get(i), object)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public String format(ParsableFormatter formatter) {
            // Infix output is used only when there is an operand, because joining none would give
            // "()". For example, [a, b] gives "(a AND b)"; otherwise the function form and(...) is
            // written.
            if (!expressions.isEmpty() && formatter.getNotation() == ParsableFormatter.Notation.INFIX) {
                List<String> formatted = new ArrayList<>(expressions.size());
                for (Object expression : expressions) {
                    formatted.add(formatter.format(expression));
                }
                return "(" + IBusUtils.toString(formatted, " AND ") + ")";
            } else {
                return InternalLibrary.FORMATTER.function("and", expressions.toArray()).format(formatter);
            }
        }

        @Override
        public int hashCode() {
            return IBusUtils.hashCode(expressions);
        }

        @Override
        public boolean equals(Object object) {
            return super.equals(object) && IBusUtils.equal(expressions, ((AndExpression<?>)object).expressions);
        }
    }

    /**
     * Same structure as AndExpression, with the opposite short-circuit.
     */
    private static class OrExpression<T> extends Expression.AbstractExpression<T, Boolean> implements BooleanExpression<T> {
        private final List<?> expressions;

        /**
         * Flattens nested ors one level, so or(a, or(b, c)) holds [a, b, c]. An and inside an or
         * stays a single operand.
         */
        static List<Object> consolidate(Collection<?> expressions) {
            List<Object> result = new ArrayList<>();
            for (Object expression : unwrapAll(expressions)) {
                if (expression instanceof OrExpression) {
                    result.addAll(((OrExpression<?>)expression).expressions);
                } else {
                    result.add(expression);
                }
            }
            return result;
        }

        OrExpression(Collection<? extends Expression<? super T, Boolean>> expressions) {
            this.expressions = consolidate(expressions);
        }

        @SuppressWarnings("unchecked")
        @Override
        public Expression<T, Boolean> unwrap() {
            if (expressions.size() == 1 && expressions.get(0) instanceof Expression) {
                return (Expression<T, Boolean>)expressions.get(0);
            }
            return super.unwrap();
        }

        @Override
        public Boolean evaluate(T object) {
            // Stops at the first true; an empty list yields false.
            for (int i = 0; i < expressions.size(); i++) {
                if (InternalLibrary.apply(expressions.get(i), object)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String format(ParsableFormatter formatter) {
            // For example, [a, b] gives "(a OR b)"; an empty list uses the function form.
            if (!expressions.isEmpty() && formatter.getNotation() == ParsableFormatter.Notation.INFIX) {
                List<String> formatted = new ArrayList<>(expressions.size());
                for (Object expression : expressions) {
                    formatted.add(formatter.format(expression));
                }
                return "(" + IBusUtils.toString(formatted, " OR ") + ")";
            } else {
                return InternalLibrary.FORMATTER.function("or", expressions.toArray()).format(formatter);
            }
        }

        @Override
        public int hashCode() {
            return IBusUtils.hashCode(expressions);
        }

        @Override
        public boolean equals(Object object) {
            return super.equals(object) && IBusUtils.equal(expressions, ((OrExpression<?>)object).expressions);
        }
    }

    /**
     * Identity expression with no state, so the single THIS instance serves every type.
     */
    static class ThisExpression extends Expression.AbstractExpression<Object, Object> {
        @Override
        public Object evaluate(Object object) {
            return object;
        }

        @Override
        public String format(ParsableFormatter formatter) {
            return InternalLibrary.FORMATTER.function("this").format(formatter);
        }
    };

    /**
     * Qualifier that keeps its expression as text. Only formatted survives serialization; parsed
     * is transient and is rebuilt from the text on first use afterwards.
     */
    static class IntoBooleanQualifier<T> extends AbstractQualifier<T> {
        private final String formatted;
        transient Expression<T, Boolean> parsed;

        private IntoBooleanQualifier(Expression<? super T,Boolean> expression) {
            // Formatting happens once, at construction. This text is what survives serialization
            // and what equals and hashCode compare.
            formatted = ParsableFormatter.DEFAULT.format(expression);
            // Kept so the instance that built the qualifier never needs to parse.
            parsed = (Expression<T, Boolean>)expression.unwrap();
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean apply(T object) {
            // Null after deserialization; the expression is then parsed once from the stored text
            // and cached.
            if (parsed == null) {
                parsed = (Expression<T, Boolean>)ParsableFormatter.DEFAULT.newParser().parse(formatted);
            }
            return InternalLibrary.apply(parsed, object);
        }

        @Override
        public final int hashCode() {
            // Equality rests on the formatted text alone, so qualifiers built from different
            // expressions that format identically are equal.
            return IBusUtils.hashCode(formatted);
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            } else if (object != null && getClass() == object.getClass()) {
                IntoBooleanQualifier<?> o = (IntoBooleanQualifier<?>)object;
                return IBusUtils.equal(formatted, o.formatted);
            }
            return false;
        }
    }

    /**
     * Boolean constant stored as a primitive, so it never evaluates to null.
     */
    static class ConstantBooleanExpression<T> extends Expression.AbstractExpression<T, Boolean> implements BooleanExpression<T> {
        private final boolean value;

        ConstantBooleanExpression(boolean value) {
            this.value = value;
        }

        @Override
        public Boolean evaluate(Object object) {
            return value;
        }

        @Override
        public String format(ParsableFormatter formatter) {
            // With wrapping on, the value is written as const(true) or const(false); otherwise it
            // uses the formatter's plain boolean text.
            if (formatter.isWrapConstants()) {
                return InternalLibrary.FORMATTER.function("const", value).format(formatter);
            } else {
                return formatter.format(Boolean.valueOf(value));
            }
        }
        @Override
        public int hashCode() {
            return IBusUtils.hashCode(Boolean.valueOf(value));
        }

        @Override
        public boolean equals(Object object) {
            return super.equals(object) && IBusUtils.equal(value, ((ConstantBooleanExpression<?>)object).value);
        }
    }
}
