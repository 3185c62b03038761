package com.ixravio.careaware.ibus.core.schema.nob;

import com.ixravio.careaware.ibus.core.expression.MapExpression;
import com.ixravio.careaware.ibus.core.schema.session.SessionEntry;

/**
 * A Nob for a {@link ValueType#MAP}.
 * @param <R> The type of Java data that the Nob represents
 */
public interface MapNob<R> extends ValueNob<R>, NobParent {

    /**
     * Narrows the output to a map expression keyed by this nob's data type R.
     */
    @Override
    public MapExpression<SessionEntry, R> thisOutput();
}
