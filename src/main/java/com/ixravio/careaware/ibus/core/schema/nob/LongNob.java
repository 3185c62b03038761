/*
 * Represents a long-valued, comparable entry, which also backs time durations. The constructor
 * fixes the LONG value type, and thisOutput narrows the inherited output expression with asLong to
 * give a numeric expression.
 */
package com.ixravio.careaware.ibus.core.schema.nob;

import com.ixravio.careaware.ibus.core.TypedKey;
import com.ixravio.careaware.ibus.core.expression.NumberExpression;
import com.ixravio.careaware.ibus.core.schema.ValueType;
import com.ixravio.careaware.ibus.core.schema.session.SessionEntry;

/**
 * A concrete Nob for a {@link ValueType#LONG}
 */
public class LongNob extends InternalNob.AbstractComparableNob<Long, LongNob> {

    LongNob(SchemaNob schema, String pathPrefix, TypedKey<Long> key) {
        super(schema, ValueType.LONG, pathPrefix, key);
    }

    @Override
    public NumberExpression<SessionEntry, Long> thisOutput() {
        return super.thisOutput().asLong();
    }
}
