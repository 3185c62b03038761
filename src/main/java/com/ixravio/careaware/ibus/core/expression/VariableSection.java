package com.ixravio.careaware.ibus.core.expression;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.expression.ExecutionStatement.AbstractStatement;
import com.ixravio.careaware.ibus.core.expression.Expression.AbstractExpression;
import com.ixravio.careaware.ibus.core.parsable.ParsableFormatter;
import com.ixravio.careaware.ibus.core.parsable.ParsableFunctionFormatter;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;

/**
 * Declares variables whose values are computed from the input object and made available to the expressions and
 * statements created by this section.
 *
 * @param <T> The type of the argument that is passed to the evaluate methods.
 */
public class VariableSection<T>
{
    /**
     * Thread local storage of values. Use Advanced to get and set values.
     */
    static final ThreadLocal<Map<String, Object>> VALUES = new ThreadLocal<>();

    /**
     * Uses the same prefix as the "VariableSection.create" script function registered by
     * StandardRegistry.
     */
    private static final ParsableFunctionFormatter FORMATTER = ParsableFunctionFormatter.withPrefix("VariableSection");
    /**
     * The name must start with a lowercase letter and continue with letters or digits only.
     * "count2" passes; "Count", "2count" and "my_var" fail.
     */
    private static final String NAME_REGEX = "^[a-z][a-zA-Z0-9]*$";

    /**
     * declare changes this map, and every create call receives this same instance without copying
     * it. A variable declared after a create is therefore also assigned by that create.
     */
    private final Map<String, Expression<T, ?>> declared = IBusUtils.emptyMap();

    /**
     * Declare a variable that reflects the given assignment of the object at runtime. The given variableName must start with a lowercase letter and contain only alphanumerics (uppercase and lowercase),
     * as per the regex "^[a-z][a-zA-Z0-9]*$".
     *
     * @param <T2> The type of the object that evaluate methods used in the given assignment should accept as their argument. That is, evaluate methods contained within this expression will still be
     *             called with the argument of type T. This type is only used to allow the logic to return appropriately-typed expressions.
     * @param <R> The type of the object that will be set to a variable with the given name within the create expression that is returned by this object as the result of that expression's evaluation.
     *            This is the expression type that is returned by this method.
     * @param variableName The name of the variable.
     * @param assignment The expression whose result is assigned to the variable.
     * @return The expression representing the value of the variable that is being declared.
     *
     * @throws IllegalArgumentException If the variable name is already used or if the given variableName does not follow the required pattern.
     */
    public <T2, R> Expression<T2, R> declare(String variableName, Expression<? super T, ? extends R> assignment)
    {
        // Name validation runs first, so an invalid name throws before the duplicate check and
        // nothing is recorded.
        Expression<T2, R> expression = Advanced.getExpression(variableName);
        if (declared.containsKey(variableName))
        {
            throw new IllegalArgumentException("Variable (" + variableName + ") already declared.");
        }
        // The assignment is stored unwrapped. It is evaluated only when a create built from this
        // section runs.
        declared.put(variableName, assignment.unwrap());
        return expression;
    }

    /**
     * Declare a variable that reflects the given assignment of the object at runtime. Shorthand for calling declare and asNumber.
     *
     * @param <T2> The type of the object that evaluate methods used in the given assignment should accept as their
     *            argument. That is, evaluate methods contained within this expression will still be called with the
     *            argument of type T. This type is only used to allow the logic to return appropriately-typed
     *            expressions.
     * @param assignment The expression whose result is assigned to the variable.
     * @param variableName The name of the variable.
     * @return The expression representing the value of the variable that is being declared.
     *
     * @throws IllegalArgumentException If the variable name is already used or if the given variableName does not follow
     *             the required pattern.
     *
     * @see #declare(String, Expression)
     */
    public <T2, N extends Number> NumberExpression<T2, N> declareNumber(String variableName,
            Expression<? super T, ? extends N> assignment)
    {
        return (NumberExpression<T2, N>) declare(variableName, assignment).asNumber();
    }

    /**
     * Declare a variable that reflects the given assignment of the object at runtime. Shorthand for calling declare and asBoolean.
     *
     * @param <T2> The type of the object that evaluate methods used in the given assignment should accept as their
     *            argument. That is, evaluate methods contained within this expression will still be called with the
     *            argument of type T. This type is only used to allow the logic to return appropriately-typed
     *            expressions.
     * @param assignment The expression whose result is assigned to the variable.
     * @param variableName The name of the variable.
     * @return The expression representing the value of the variable that is being declared.
     *
     * @throws IllegalArgumentException If the variable name is already used or if the given variableName does not follow
     *             the required pattern.
     *
     * @see #declare(String, Expression)
     */
    public <T2> BooleanExpression<T2> declareBoolean(String variableName, Expression<? super T, Boolean> assignment)
    {
        return this.<T2, Boolean>declare(variableName, assignment).asBoolean();
    }

    /**
     * Declare a variable that reflects the given assignment of the object at runtime. Shorthand for calling declare and asString.
     *
     * @param <T2> The type of the object that evaluate methods used in the given assignment should accept as their
     *            argument. That is, evaluate methods contained within this expression will still be called with the
     *            argument of type T. This type is only used to allow the logic to return appropriately-typed
     *            expressions.
     * @param assignment The expression whose result is assigned to the variable.
     * @param variableName The name of the variable.
     * @return The expression representing the value of the variable that is being declared.
     *
     * @throws IllegalArgumentException If the variable name is already used or if the given variableName does not follow
     *             the required pattern.
     *
     * @see #declare(String, Expression)
     */
    public <T2> StringExpression<T2> declareString(String variableName, Expression<? super T, String> assignment)
    {
        return this.<T2, String>declare(variableName, assignment).asString();
    }

    /**
     * Declare a variable that reflects the given assignment of the object at runtime. Shorthand for calling declare and asList.
     *
     * @param <T2> The type of the object that evaluate methods used in the given assignment should accept as their
     *            argument. That is, evaluate methods contained within this expression will still be called with the
     *            argument of type T. This type is only used to allow the logic to return appropriately-typed
     *            expressions.
     * @param assignment The expression whose result is assigned to the variable.
     * @param variableName The name of the variable.
     * @return The expression representing the value of the variable that is being declared.
     *
     * @throws IllegalArgumentException If the variable name is already used or if the given variableName does not follow
     *             the required pattern.
     *
     * @see #declare(String, Expression)
     */
    public <T2, O> ListExpression<T2, O> declareList(String variableName,
            Expression<? super T, ? extends Collection<? extends O>> assignment)
    {
        return this.<T2, Collection<? extends O>>declare(variableName, assignment).asList();
    }

    /**
     * Declare a variable that reflects the given assignment of the object at runtime. Shorthand for calling declare and asMap.
     *
     * @param <T2> The type of the object that evaluate methods used in the given assignment should accept as their
     *            argument. That is, evaluate methods contained within this expression will still be called with the
     *            argument of type T. This type is only used to allow the logic to return appropriately-typed
     *            expressions.
     * @param assignment The expression whose result is assigned to the variable.
     * @param variableName The name of the variable.
     * @return The expression representing the value of the variable that is being declared.
     *
     * @throws IllegalArgumentException If the variable name is already used or if the given variableName does not follow
     *             the required pattern.
     *
     * @see #declare(String, Expression)
     */
    public <T2, R> MapExpression<T2, R> declareMap(String variableName, Expression<? super T, ? extends R> assignment)
    {
        return declare(variableName, assignment).asMap();
    }

    /**
     * Create a new expression that contains and assigns the given variables and uses them within the inner-expression.
     *
     * @param <R> The type of the object that should be returned by the evaluate method of the inner-expression and
     *            subsequently by this expression.
     * @param expression The inner-expression that the given variables will be created for.
     * @return The created expression flagged internally as a Create expression.
     *
     * @see CreateExpression
     */
    public <R> Expression<T, R> create(Expression<? super T, ? extends R> expression)
    {
        // Every declared variable is assigned before the inner expression runs.
        return new CreateExpression<>(declared, expression);
    }

    /**
     * Create a new statement that contains and assigns the given variables and uses them within the inner-statements.
     *
     * @param statements The inner-statements that the given variables will be created for. These statements should
     *            contain uses of any variables created by these variable sections.
     * @return The created statement flagged internally as a CreateStatement.
     */
    public ExecutionStatement<T> create(ExecutionStatement<? super T>... statements)
    {
        return create(Arrays.asList(statements));
    }

    /**
     * @see #create(ExecutionStatement...)
     */
    public ExecutionStatement<T> create(Collection<? extends ExecutionStatement<? super T>> statements)
    {
        // Several statements are combined into one, so a single set of variable values covers all
        // of them.
        return new CreateStatement<>(declared, Expressions.composeStatements(statements));
    }

    /**
     * Low-level access to variable expressions and to the variable values of the current thread.
     */
    public static class Advanced
    {
        private Advanced()
        {
        }

        /**
         * Checks the name but does not require the variable to exist yet. The value is looked up
         * at evaluation time.
         */
        public static <T2, R> Expression<T2, R> getExpression(String variableName)
        {
            if (!Pattern.matches(NAME_REGEX, variableName))
            {
                throw new IllegalArgumentException("Unsupported variable name: (" + variableName + ")");
            }
            return new GetVariable<>(variableName);
        }

        /**
         * Fails outside any create, and for names not assigned in the current or an enclosing
         * create. A variable set to null is still found, because presence is checked with
         * containsKey.
         */
        public static Object getValue(String variableName)
        {
            Map<String, Object> map = VALUES.get();
            if (map == null || !map.containsKey(variableName))
            {
                throw new IllegalStateException(
                        "Variable " + variableName + " has not been defined. Available: " + map);
            }
            return map.get(variableName);
        }

        /**
         * Writes into the innermost create's map. The value is dropped when that create returns
         * and never reaches an enclosing section.
         */
        public static void setValue(String variableName, Object value)
        {
            Map<String, Object> map = VALUES.get();
            if (map == null)
            {
                throw new IllegalStateException("Variable section has not been defined.");
            }
            map.put(variableName, value);
        }

    }


    /**
     * An expression that simply gets a variable.
     *
     * @param <T> The input type into the argument of the evaluate method.
     * @param <R> The return type of the evaluate method.
     */
    private static class GetVariable<T, R> extends AbstractExpression<T, R>
    {
        private final transient String name;

        private GetVariable(String variableName)
        {
            this.name = variableName;
        }

        /**
         * Unchecked cast. A value of another type fails only where the caller uses it as R.
         */
        @SuppressWarnings("unchecked")
        @Override
        public R evaluate(Object o)
        {
            return (R) Advanced.getValue(name);
        }

        @Override
        public String format(ParsableFormatter formatter)
        {
            // Variables format as "$name".
            return "$" + name;
        }

        @Override
        public int hashCode()
        {
            return IBusUtils.hashCode(name);
        }

        @Override
        public boolean equals(Object obj)
        {
            // The cast runs only after super.equals has returned true.
            return super.equals(obj) && IBusUtils.equal(name, ((GetVariable<?, ?>) obj).name);
        }
    }

    /**
     * Runs an expression with its own layer of variable values on the current thread.
     */
    static class CreateExpression<T, R> extends AbstractExpression<T, R>
    {
        private final transient Map<String, Expression<T, ?>> variables;
        private final transient Expression<T, R> expression;

        CreateExpression(Map<String, Expression<T, ?>> variables, Expression<? super T, ? extends R> expression)
        {
            this.variables = variables;
            this.expression = expression.unwrap();
        }

        @Override
        public R evaluate(T input)
        {
            // Outside any create, previous is null. Copying keeps outer variables visible and lets
            // this layer add or shadow names without changing the outer map.
            Map<String, Object> previous = VariableSection.VALUES.get(); // would be null the first time
            Map<String, Object> current = IBusUtils.copyMap(previous);
            VariableSection.VALUES.set(current);
            try
            {
                for (Entry<String, Expression<T, ?>> entry : variables.entrySet())
                {
                    // current is already installed, so an assignment can read variables put into
                    // it earlier in this loop.
                    current.put(entry.getKey(), entry.getValue().evaluate(input));
                }
                return expression.evaluate(input);
            }
            finally
            {
                // restore the previous values in case variable sections are nested
                VariableSection.VALUES.set(previous);
            }
        }

        @Override
        public String format(ParsableFormatter formatter)
        {
            return VariableSection.FORMATTER.function("create", variables, expression).format(formatter);
        }

        @Override
        public int hashCode()
        {
            return IBusUtils.hashCode(variables, expression);
        }

        @Override
        public boolean equals(Object obj)
        {
            return super.equals(obj) && IBusUtils.equal(variables, ((CreateExpression<?, ?>) obj).variables)
                    && IBusUtils.equal(expression, ((CreateExpression<?, ?>) obj).expression);
        }
    }

    /**
     * Statement counterpart of CreateExpression, with the same layering of variable values.
     */
    static class CreateStatement<T> extends AbstractStatement<T>
    {
        private final transient Map<String, Expression<T, ?>> variables;
        private final transient ExecutionStatement<T> statement;

        CreateStatement(Map<String, Expression<T, ?>> variables, ExecutionStatement<? super T> statement)
        {
            this.variables = variables;
            this.statement = statement.unwrap();
        }

        @Override
        public void execute(T input)
        {
            Map<String, Object> previous = VariableSection.VALUES.get(); // would be null the first time
            Map<String, Object> current = IBusUtils.copyMap(previous);
            VariableSection.VALUES.set(current);
            try
            {
                for (Entry<String, Expression<T, ?>> entry : this.variables.entrySet())
                {
                    current.put(entry.getKey(), entry.getValue().evaluate(input));
                }
                this.statement.execute(input);
            }
            finally
            {
                // Restored even when the statement throws. Restoring null leaves the thread with
                // no active section.
                VariableSection.VALUES.set(previous);
            }
        }

        @Override
        public String format(ParsableFormatter formatter)
        {
            return VariableSection.FORMATTER.function("create", variables, statement).format(formatter);
        }

        @Override
        public int hashCode()
        {
            return IBusUtils.hashCode(variables, statement);
        }

        @Override
        public boolean equals(Object obj)
        {
            return super.equals(obj) && IBusUtils.equal(variables, ((CreateStatement<?>) obj).variables)
                    && IBusUtils.equal(statement, ((CreateStatement<?>) obj).statement);
        }
    }
}
