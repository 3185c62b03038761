/*
 * Holds a boolean session input for a schema node that must have no children.
 */
package com.ixravio.careaware.ibus.core.schema.session;

import com.ixravio.careaware.ibus.core.schema.SchemaNode;
import com.ixravio.careaware.ibus.core.schema.ValueType;

/**
 * ValueEntry representing a boolean session input.
 */
public class BooleanEntry extends ValueEntry<Boolean> {

    BooleanEntry(SchemaSession session, SessionEntry parent, SchemaNode node) {
        super(session, parent, node, ValueType.BOOLEAN, node.getKey());
        verifyNoChildren(node);
    }

    @Override
    void setInputInternal(Object input) {
        // Null input becomes false; any other value is parsed from its string form, so "TRUE"
        // gives true while "yes" or 1 give false.
        super.setInputInternal(input != null && Boolean.valueOf(input.toString()));
    }

}
