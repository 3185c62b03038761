/*
 * Represents a double-valued, comparable entry. The constructor fixes the DOUBLE value type, and
 * thisOutput narrows the inherited output expression with asDouble so that callers get a numeric
 * expression typed to Double.
 */
package com.ixravio.careaware.ibus.core.schema.nob;

import com.ixravio.careaware.ibus.core.TypedKey;
import com.ixravio.careaware.ibus.core.expression.NumberExpression;
import com.ixravio.careaware.ibus.core.schema.ValueType;
import com.ixravio.careaware.ibus.core.schema.session.SessionEntry;

/**
 * A concrete Nob for a {@link ValueType#DOUBLE}
 */
public class DoubleNob extends InternalNob.AbstractComparableNob<Double, DoubleNob> {

    DoubleNob(SchemaNob schema, String pathPrefix, TypedKey<Double> key) {
        super(schema, ValueType.DOUBLE, pathPrefix, key);
    }

    @Override
    public NumberExpression<SessionEntry, Double> thisOutput() {
        return super.thisOutput().asDouble();
    }
}
