/*
 * Holds a byte array session input for a schema node that must have no children.
 */
package com.ixravio.careaware.ibus.core.schema.session;

import com.ixravio.careaware.ibus.core.schema.SchemaNode;
import com.ixravio.careaware.ibus.core.schema.ValueType;

/**
 * ValueEntry representing a byte[] session input.
 */
public class ByteArrayEntry extends ValueEntry<byte[]> {

    ByteArrayEntry(SchemaSession session, SessionEntry parent, SchemaNode node) {
        super(session, parent, node, ValueType.BYTE_ARRAY, node.getKey());
        verifyNoChildren(node);
    }

    @Override
    void setInputInternal(Object input) {
        // Any input that is not already a byte array, such as a String, is stored as null rather
        // than converted.
        super.setInputInternal(input instanceof byte[]? (byte[]) input : null);
    }

}
