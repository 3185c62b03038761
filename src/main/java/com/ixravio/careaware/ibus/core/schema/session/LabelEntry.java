/*
 * Holds a non-value entry with no input type, for a schema node that must have no children.
 */
package com.ixravio.careaware.ibus.core.schema.session;

import com.ixravio.careaware.ibus.core.schema.SchemaNode;

/**
 * Non-value SessionEntry.
 */
public class LabelEntry extends SessionEntry {

    LabelEntry(SchemaSession session, SessionEntry parent, SchemaNode node) {
        super(session, parent, node, null, node.getKey());
        verifyNoChildren(node);
    }

}
