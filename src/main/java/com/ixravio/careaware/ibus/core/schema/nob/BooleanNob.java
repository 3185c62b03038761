package com.ixravio.careaware.ibus.core.schema.nob;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.TypedKey;
import com.ixravio.careaware.ibus.core.expression.BooleanExpression;
import com.ixravio.careaware.ibus.core.expression.Expressions;
import com.ixravio.careaware.ibus.core.schema.SchemaExpressions;
import com.ixravio.careaware.ibus.core.schema.ValueType;
import com.ixravio.careaware.ibus.core.schema.session.SessionEntry;

/**
 * A concrete Nob for a {@link ValueType#BOOLEAN}
 */
public class BooleanNob extends InternalNob.AbstractValueNob<Boolean, BooleanNob> {

    /**
     * Package-private, so nobs of this type are only constructed by code in this package.
     */
    BooleanNob(SchemaNob schema, String pathPrefix, TypedKey<Boolean> key) {
        super(schema, ValueType.BOOLEAN, pathPrefix, key);

        // Any time the output is null or false, set output to null, so a Boolean
        // never has an output of false.
        addDefaultStatements(Expressions.when(SchemaExpressions.getOutput()
                .isIn(IBusUtils.asList(new Boolean[]{null, Boolean.FALSE})))
                .then(SchemaExpressions.convertOutputToNull()));
    }

    @Override
    public final BooleanExpression<SessionEntry> thisOutput() {
        // Narrows the generic output to a boolean expression. It is final, so subclasses cannot
        // change the output type.
        return super.thisOutput().asBoolean();
    }
}
