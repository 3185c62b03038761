package com.ixravio.careaware.ibus.core.schema.nob;

import com.ixravio.careaware.ibus.core.expression.ListExpression;
import com.ixravio.careaware.ibus.core.schema.ValueType;
import com.ixravio.careaware.ibus.core.schema.session.SessionEntry;

import java.util.List;

/**
 * A Nob for a list of values.
 * @param <O> The element type Java data that the Nob represents
 */
public interface ListNob<O> extends ValueNob<List<O>> {

    /**
     * The output is a list expression typed by the element type O, so expressions over single
     * elements stay typed without casting.
     */
    @Override
    public ListExpression<SessionEntry, O> thisOutput();

    /**
     * Defines the type of Java data that the elements of this Nob represent
     */
    public void defineElementType(ValueType elementType);

    /**
     * Returns this list's underlying element Nob that represents the type of item in this list
     */
    public<V extends ValueNob<O>> V elementNob();
}
