/*
 * Runs one of two statements depending on a condition, where the else statement is optional and
 * may be null. The constructor unwraps its parts, and execute evaluates the condition and runs the
 * chosen statement if there is one. The format method builds the text piece by piece so the else
 * clause can be left out, and unwrap replaces the node with a branch when the condition is
 * constant.
 */
package com.ixravio.careaware.ibus.core.expression;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.parsable.ParsableFormatter;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

public class WhenStatement<T> extends ExecutionStatement.AbstractStatement<T> {
    private static final I18N I18N = I18NFactory.createI18N(WhenStatement.class);

    private final transient Expression<T, Boolean> when;
    private final transient ExecutionStatement<T> then;
    private final transient ExecutionStatement<T> elseThen;

    public WhenStatement(Expression<? super T, Boolean> when,
                         ExecutionStatement<? super T> then,
                         ExecutionStatement<? super T> elseThen) {
        this.when = (Expression<T, Boolean>) when.unwrap();
        this.then = (ExecutionStatement<T>) then.unwrap();
        // elseThen goes through Expressions.unwrap rather than its own unwrap because it may be
        // null, as when PartialThenStatement.elseThen is given no else statements.
        this.elseThen = (ExecutionStatement<T>) Expressions.unwrap(elseThen);
    }

    public Expression<T, Boolean> getWhen() {
        return when;
    }

    public ExecutionStatement<T> getThen() {
        return then;
    }

    public ExecutionStatement<T> getElseThen() {
        return elseThen;
    }

    @Override
    public void execute(T object) {
        // Only Boolean.TRUE selects then; FALSE or null selects elseThen.
        boolean condition = Boolean.TRUE.equals(when.evaluate(object));
        ExecutionStatement<T> statement = condition ? then : elseThen;

        I18N.trace("WHEN({0}) evaluated to {1} for {2}). Executing {3}",
                new Object[]{when, Boolean.valueOf(condition), object, statement});

        // With no else statement, a false condition does nothing.
        if (statement != null) {
            statement.execute(object);
        }
    }

    @Override
    public String format(ParsableFormatter formatter) {
        boolean prefix = formatter.getNotation() == ParsableFormatter.Notation.PREFIX;
        StringBuilder b = new StringBuilder(prefix ? "when(" : "(IF ").append(formatter.format(when));
        b.append(prefix ? " then " : " THEN ").append(formatter.format(then));

        // Without an else, the output ends right after the then part, for example (IF c THEN s).
        if (elseThen != null) {
            b.append(prefix ? " else " : " ELSE ").append(formatter.format(elseThen));
        }

        return b.append(")").toString();
    }

    @Override
    public ExecutionStatement<T> unwrap() {
        // For a constant false condition with no else statement, this returns null.
        return (when instanceof Constant || when instanceof Expressions.ConstantBooleanExpression ?
                (Boolean.TRUE.equals(when.evaluate(null)) ? then : elseThen) :
                this);
    }

    @Override
    public int hashCode() {
        return IBusUtils.hashCode(when, then, elseThen);
    }

    @Override
    public boolean equals(Object object) {
        if (!super.equals(object)) {
            return false;
        }

        WhenStatement<?> o = (WhenStatement) object;

        return IBusUtils.equal(when, o.when) && IBusUtils.equal(then, o.then) && IBusUtils.equal(elseThen, o.elseThen);
    }
}
