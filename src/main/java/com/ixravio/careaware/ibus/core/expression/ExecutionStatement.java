package com.ixravio.careaware.ibus.core.expression;

import com.ixravio.careaware.ibus.core.parsable.Parsable;
import com.ixravio.careaware.ibus.core.parsable.ParsableFormatter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A statement that acts on its input.
 *
 * @param <T> The type of the input.
 */
public interface ExecutionStatement<T> {

    /**
     * @param object The input to act on.
     */
    void execute(T object);

    /**
     * @return the simplest statement that is equivalent to this one, or null when it does nothing.
     */
    @SuppressWarnings("rawtypes")
    default ExecutionStatement unwrap() {
        return this;
    }

    /**
     * @return a statement that runs this one, then the statements given.
     */
    @SuppressWarnings("unchecked")
    default ExecutionStatement<T> andThen(ExecutionStatement<? super T>... after) {
        return andThen(Arrays.asList(after));
    }

    /**
     * @return a statement that runs this one, then the statements given.
     */
    default ExecutionStatement<T> andThen(Collection<? extends ExecutionStatement<? super T>> after) {
        List<ExecutionStatement<? super T>> statements = new ArrayList<>();
        statements.add(this);
        statements.addAll(after);
        return Expressions.composeStatements(statements);
    }

    /**
     * The base of the statement classes. Two statements of the same class are equal unless the class compares more;
     * statements of different classes never are.
     *
     * @param <T> The type of the input.
     */
    public static abstract class AbstractStatement<T> implements ExecutionStatement<T>, Parsable, Serializable {

        private static final long serialVersionUID = 1L;

        public AbstractStatement() {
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
