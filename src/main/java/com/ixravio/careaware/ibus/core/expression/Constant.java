package com.ixravio.careaware.ibus.core.expression;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.parsable.ParsableFormatter;

/**
 * A literal value: it ignores its input. Constants are equal when their values are.
 *
 * @param <R> The type of the value.
 */
@SuppressWarnings("rawtypes")
class Constant<R> extends Expression.AbstractExpression {

    private static final long serialVersionUID = 1L;

    private final R value;

    Constant(R value) {
        this.value = value;
    }

    @Override
    public R evaluate(Object ignored) {
        return value;
    }

    @Override
    public String format(ParsableFormatter formatter) {
        // Wrapped as const(value) so that the parser reads it back as an expression.
        if (formatter.isWrapConstants()) {
            return InternalLibrary.FORMATTER.function("const", value).format(formatter);
        }
        return formatter.format(value);
    }

    @Override
    public int hashCode() {
        return IBusUtils.hashCode(value);
    }

    @Override
    public boolean equals(Object object) {
        return super.equals(object) && IBusUtils.equal(value, ((Constant<?>) object).value);
    }
}
