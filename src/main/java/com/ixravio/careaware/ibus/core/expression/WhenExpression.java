/*
 * Models a conditional expression that yields the then branch's value when the condition evaluates
 * to Boolean.TRUE, and the else branch's value otherwise. Each branch is unwrapped on
 * construction. The evaluate method picks and runs one branch, format renders the node in prefix
 * or infix notation, and unwrap collapses the node to a single branch when its condition is a
 * constant.
 */
package com.ixravio.careaware.ibus.core.expression;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.parsable.ParsableFormatter;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

/**
 * When {@code <expression>} then {@code <expression>} else {@code <expression>}
 * <p/>
 * This evaluates the when expression.  If the when expression is <code>true</code> the then expression is evaluated and returned.  If the when
 * expression is not <code>true</code> the elseThen expression is evaluated and returned
 */
public class WhenExpression<T, R> extends Expression.AbstractExpression<T, R> {
    private static final I18N I18N = I18NFactory.createI18N(WhenExpression.class);

    private final Expression<T, Boolean> when;
    private final Expression<T, R> then;
    private final Expression<T, R> elseThen;

    public WhenExpression(Expression<? super T, Boolean> when,
                          Expression<? super T, ? extends R> then,
                          Expression<? super T, ? extends R> elseThen) {
        // Unwrapping here lets a constant-condition child collapse before it is stored; the casts
        // only narrow wildcard generics, which are unchecked at runtime.
        this.when = (Expression<T, Boolean>) when.unwrap();
        this.then = (Expression<T, R>) then.unwrap();
        this.elseThen = (Expression<T, R>) elseThen.unwrap();
    }

    public Expression<T, Boolean> getWhen() {
        return when;
    }

    public Expression<T, R> getThen() {
        return then;
    }

    public Expression<T, R> getElseThen() {
        return elseThen;
    }

    @Override
    public R evaluate(T object) {
        // A null result and a FALSE result both select elseThen, since only Boolean.TRUE counts as
        // true; the branch not chosen is never evaluated.
        boolean condition = Boolean.TRUE.equals(when.evaluate(object));
        Expression<T, R> expression = condition ? then : elseThen;

        I18N.trace("WHEN({0}) evaluated to {1} for {2}). Evaluating {3}",
                new Object[]{when, Boolean.valueOf(condition), object, expression});

        return expression.evaluate(object);
    }

    @Override
    public String format(ParsableFormatter formatter) {
        // PREFIX gives, for example, when(c then a else b); any other notation gives (IF c THEN a
        // ELSE b).
        if (formatter.getNotation() == ParsableFormatter.Notation.PREFIX) {
            return "when(" + formatter.format(when) + " then " + formatter.format(then) + " else " + formatter.format(
                    elseThen) + ")";
        }

        return "(IF " + formatter.format(when) + " THEN " + formatter.format(then) + " ELSE " + formatter.format(elseThen) + ")";
    }

    @Override
    public Expression<T, R> unwrap() {
        // A constant condition ignores its input, so it is evaluated with null; for example, a
        // constant true returns then itself, which removes this node from the tree.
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

        WhenExpression<?, ?> o = (WhenExpression) object;

        return IBusUtils.equal(when, o.when) && IBusUtils.equal(then, o.then) && IBusUtils.equal(elseThen, o.elseThen);
    }
}
