package com.ixravio.careaware.ibus.core.schema.nob;

import com.ixravio.careaware.ibus.core.expression.Expression;
import com.ixravio.careaware.ibus.core.expression.ListExpression;
import com.ixravio.careaware.ibus.core.schema.session.SessionEntry;

/**
 * Special type of Nob representing a value at a specific location in a
 * context map. ValueNobs provide the {@link #thisOutput()} and
 * {@link #allOutput()} methods.
 *
 * @param <R> The Java type of this output.
 */
public interface ValueNob<R> extends Nob {
    /**
     * Creates a well-typed Expression for the current value at this node.
     *
     * @return A well-typed Expression for this present node
     */
    Expression<SessionEntry, R> thisOutput();

    /**
     * Similar to {@link #thisOutput()} but produces a {@link ListExpression}
     * representing all values at or beyond this node.
     *
     * @return Always a ListExpression.
     */
    ListExpression<SessionEntry, R> allOutput();
}
