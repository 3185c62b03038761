/*
 * Holds a non-value entry whose child entries are built by the session from the schema node's
 * children when it is constructed.
 */
package com.ixravio.careaware.ibus.core.schema.session;

import com.ixravio.careaware.ibus.core.schema.SchemaNode;

/**
 * Non-value SessionEntry containing child entries.
 */
public class GroupEntry extends SessionEntry {

    GroupEntry(SchemaSession session, SessionEntry parent, SchemaNode node) {
        super(session, parent, node, null, node.getKey());
        childEntries = session.createEntries(this, node.getChildNodes());
    }

}
