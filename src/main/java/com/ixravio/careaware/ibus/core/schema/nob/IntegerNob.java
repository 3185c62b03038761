/*
 * Represents an integer-valued, comparable entry. The constructor fixes the INTEGER value type,
 * and thisOutput narrows the inherited output expression with asInteger, so callers such as range
 * checks get a numeric expression typed to Integer.
 */
package com.ixravio.careaware.ibus.core.schema.nob;

import com.ixravio.careaware.ibus.core.TypedKey;
import com.ixravio.careaware.ibus.core.expression.NumberExpression;
import com.ixravio.careaware.ibus.core.schema.ValueType;
import com.ixravio.careaware.ibus.core.schema.session.SessionEntry;

/**
 * A concrete Nob for a {@link ValueType#INTEGER}
 */
public class IntegerNob extends InternalNob.AbstractComparableNob<Integer, IntegerNob> {

    IntegerNob(SchemaNob schema, String pathPrefix, TypedKey<Integer> key) {
        super(schema, ValueType.INTEGER, pathPrefix, key);
    }

    @Override
    public NumberExpression<SessionEntry, Integer> thisOutput() {
        return super.thisOutput().asInteger();
    }
}
