package com.ixravio.careaware.ibus.core.schema.nob;

import com.ixravio.careaware.ibus.core.TypedKey;
import com.ixravio.careaware.ibus.core.expression.StringExpression;
import com.ixravio.careaware.ibus.core.schema.ValueType;
import com.ixravio.careaware.ibus.core.schema.session.SessionEntry;

/**
 * Mutable schema definition of the iBus {@link ValueType#STRING} data type.
 */
public class StringNob extends InternalNob.AbstractComparableNob<String, StringNob> {
    /**
     * Package-private; string nobs are created through SchemaNob, which builds them for
     * ValueType.STRING.
     */
    StringNob(SchemaNob schema, String pathPrefix, TypedKey<String> key) {
        super(schema, ValueType.STRING, pathPrefix, key);
    }

    /**
     * Returns the output of this node as a
     * {@link StringExpression}.
     *
     */
    @Override
    public StringExpression<SessionEntry> thisOutput() {
        // Narrows the inherited output expression to a StringExpression so callers need no cast.
        return super.thisOutput().asString();
    }

}
