package com.ixravio.careaware.ibus.core.expression;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.parsable.Parsable;
import com.ixravio.careaware.ibus.core.parsable.ParsableFormatter;

import java.util.Arrays;
import java.util.Collection;

/**
 * Helper class to allow creating when conditions in a more linguistic form.
 *
 * @param <T> input domain type for the condition
 */
public class WhenCondition<T> {
    /**
     * Kept in unwrapped form so every builder started from this condition receives the unwrapped
     * expression.
     */
    private final transient Expression<? super T, Boolean> condition;

    WhenCondition(Expression<? super T, Boolean> condition) {
        this.condition = condition.unwrap();
    }

    /**
     * Add an expression to be executed when the condition is true.
     *
     * @param expression to be executed
     * @param <R>        range type of the expression
     * @return create expression
     */
    public <R> PartialThenExpression<T, R> then(Expression<? super T, ? extends R> expression) {
        // A null predecessor marks this as the first branch of the chain, which is where elseThen
        // stops walking back.
        return new PartialWhenExpression<T, R>(null, condition).then(expression);
    }

    /**
     * Add a set of statements to be executed when the condition is true.
     *
     * @param statements to be executed
     * @return partially built statement
     */
    public PartialThenStatement<T> then(ExecutionStatement<? super T>... statements) {
        return then(Arrays.asList(statements));
    }

    /**
     * Add a collection of statements to be executed when the condition is true.
     *
     * @param statements to be executed
     * @return partially built statement
     */
    public PartialThenStatement<T> then(Collection<? extends ExecutionStatement<? super T>> statements) {
        // The statement chain starts the same way: a null predecessor marks the first condition.
        return new PartialWhenStatement<T>(null, condition).then(statements);
    }


    /**
     * Support class for building a {@link WhenCondition} {@link WhenExpression}.
     *
     * @param <T>  input type
     * @param <R>  range type
     * @see #then(Expression)
     */
    public static class PartialWhenExpression<T, R> {
        /**
         * The branch before this condition in an elseWhen chain, or null for the first condition.
         */
        private final transient PartialThenExpression<T, R> preceedingWhen;
        private final transient Expression<? super T, Boolean> condition;

        private PartialWhenExpression(PartialThenExpression<T, R> previous, Expression<? super T, Boolean> condition) {
            this.preceedingWhen = previous;
            this.condition = condition;
        }

        /**
         * Adds an expression to be executed when the condition is true.
         *
         * @param expression to be executed
         * @return partially built expression
         */
        public PartialThenExpression<T, R> then(Expression<? super T, ? extends R> expression) {
            return new PartialThenExpression<>(this, expression);
        }

        @Override
        public int hashCode() {
            return IBusUtils.hashCode(preceedingWhen, condition);
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) return true;

            if (object == null || getClass() != object.getClass()) return false;

            PartialWhenExpression<?, ?> o = (PartialWhenExpression) object;

            // The predecessor is compared too, so two builders are equal only if their whole
            // chains back to the first condition are equal.
            return IBusUtils.equal(preceedingWhen, o.preceedingWhen) && IBusUtils.equal(condition, o.condition);
        }
    }

    /**
     * Support class for building a {@link WhenCondition} {@link WhenExpression}.
     *
     * @param <T>  input type
     * @param <R>  range type
     * @see #elseThen(Expression)
     */
    public static class PartialThenExpression<T, R> {
        private final transient PartialWhenExpression<T, R> when;
        private final transient Expression<? super T, ? extends R> then;

        private PartialThenExpression(PartialWhenExpression<T, R> when, Expression<? super T, ? extends R> then) {
            this.when = when;
            this.then = then;
        }

        /**
         * Adds another condition to be evaluated when the previous conditions are false.
         *
         * @param when expression
         * @return partially built expression
         */
        public PartialWhenExpression<T, R> elseWhen(Expression<? super T, Boolean> when) {
            // Linking back to this branch lets elseThen nest the later conditions inside this
            // one's else.
            return new PartialWhenExpression<>(this, when);
        }

        /**
         * Add an else expression to be executed when the previous conditions are false.
         *
         * @param expression to be executed
         * @return Fully constructed when expression
         */
        public Expression<T, R> elseThen(Expression<? super T, ? extends R> expression) {
            // The chain is resolved from the last condition back to the first. For
            // when(a).then(x).elseWhen(b).then(y).elseThen(z), this builds When(b, y, z) first. It
            // then passes that as the else of (a, x), which gives When(a, x, When(b, y, z)).
            Expression<T, R> built = new WhenExpression<>(when.condition, then, expression);

            if (when.preceedingWhen != null) {
                return when.preceedingWhen.elseThen(built);
            }

            return built;
        }

        @Override
        public int hashCode() {
            return IBusUtils.hashCode(when, then);
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) return true;

            if (object == null || getClass() != object.getClass()) return false;

            PartialThenExpression<?, ?> o = (PartialThenExpression) object;

            return IBusUtils.equal(when, o.when) && IBusUtils.equal(then, o.then);
        }
    }

    /**
     * Support class for building a {@link WhenCondition} {@link WhenStatement}.
     *
     * @param <T> data type
     * @see #then(ExecutionStatement[])
     */
    public static class PartialWhenStatement<T> {
        private final transient PartialThenStatement<T> preceedingWhen;
        private final transient Expression<? super T, Boolean> condition;

        private PartialWhenStatement(PartialThenStatement<T> previous, Expression<? super T, Boolean> condition) {
            this.preceedingWhen = previous;
            this.condition = condition;
        }

        /**
         * Adds a set of statements to be executed when the condition is true.
         *
         * @param statements to be executed
         * @return partially built statement
         */
        public PartialThenStatement<T> then(ExecutionStatement<? super T>... statements) {
            return then(Arrays.asList(statements));
        }

        /**
         * Add a collection of statements to be executed when the condition is true.
         *
         * @param statements to be executed
         * @return partially built statement
         */
        public PartialThenStatement<T> then(Collection<? extends ExecutionStatement<? super T>> statements) {
            return new PartialThenStatement<>(this, Expressions.composeStatements(statements));
        }

        @Override
        public int hashCode() {
            return IBusUtils.hashCode(preceedingWhen, condition);
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) return true;

            if (object == null || getClass() != object.getClass()) return false;

            PartialWhenStatement<?> o = (PartialWhenStatement) object;

            return IBusUtils.equal(preceedingWhen, o.preceedingWhen) && IBusUtils.equal(condition, o.condition);
        }
    }

    /**
     * Support class for building a {@link WhenCondition} {@link WhenStatement}.
     *
     * @param <T> data type
     * @see #elseThen(ExecutionStatement[])
     */
    public static class PartialThenStatement<T> extends ExecutionStatement.AbstractStatement<T> {
        private final transient PartialWhenStatement<T> when;
        private final transient ExecutionStatement<? super T> then;

        private PartialThenStatement(PartialWhenStatement<T> when, ExecutionStatement<? super T> then) {
            this.when = when;
            this.then = then;
        }

        /**
         * Adds one or more conditions to be evaluated.
         *
         * @param when expression to be used when evaluating the condition
         * @return partially built statement
         */
        public PartialWhenStatement<T> elseWhen(Expression<? super T, Boolean> when) {
            return new PartialWhenStatement<>(this, when);
        }

        /**
         * Adds a statement to be executed if all other conditions evaluate to false.
         *
         * @param statements else statements
         * @return fully built statement
         */
        public ExecutionStatement<T> elseThen(ExecutionStatement<? super T>... statements) {
            // With no else statements, the innermost else branch is null, and WhenStatement then
            // executes nothing.
            ExecutionStatement<T> statement = new WhenStatement<>(when.condition,
                    then,
                    statements.length > 0 ? Expressions.composeStatements(statements) : null);

            // This nests backwards the same way as the expression chain, so each earlier condition
            // receives the later ones as its else.
            if (when.preceedingWhen != null) {
                return when.preceedingWhen.elseThen(statement);
            }

            return statement;
        }

        /**
         * An unfinished chain can still run, and it acts as if elseThen had been called with no
         * else statements.
         */
        @Override
        public void execute(T object) {
            this.unwrap().execute(object);
        }

        @Override
        public ExecutionStatement<T> unwrap() {
            // Each call builds a new WhenStatement, which has no else branch.
            return this.elseThen();
        }

        @Override
        public String format(ParsableFormatter formatter) {
            // The cast assumes the built statement is Parsable; if it is not, this throws
            // ClassCastException.
            return ((Parsable) unwrap()).format(formatter);
        }

        @Override
        public int hashCode() {
            return IBusUtils.hashCode(when, then);
        }

        @Override
        public boolean equals(Object object) {
            if (!super.equals(object)) {
                return false;
            }

            PartialThenStatement<?> o = (PartialThenStatement) object;

            return IBusUtils.equal(when, o.when) && IBusUtils.equal(then, o.then);
        }
    }
}
