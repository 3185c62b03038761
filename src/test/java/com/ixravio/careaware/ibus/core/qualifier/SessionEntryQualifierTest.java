/*
 * Checks SessionEntryQualifier against a session's entries, with criteria on value type, hidden,
 * read-only, warning, label, tooltip and a nested SchemaNodeQualifier for the entry's node. The
 * schema has a name string and a group More, hidden by its rule. The group holds a note string
 * that is read-only and warned, and only name gets a value.
 */
package com.ixravio.careaware.ibus.core.qualifier;

import static com.ixravio.careaware.ibus.core.schema.ValueType.STRING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixravio.careaware.ibus.core.TypedKey;
import com.ixravio.careaware.ibus.core.schema.SchemaExpressions;
import com.ixravio.careaware.ibus.core.schema.nob.GroupNob;
import com.ixravio.careaware.ibus.core.schema.nob.SchemaNob;
import com.ixravio.careaware.ibus.core.schema.session.SchemaSession;
import com.ixravio.careaware.ibus.core.schema.session.SessionEntry;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class SessionEntryQualifierTest {

    private final SchemaNob schema = SchemaNob.newContextMapSchema();
    /**
     * Field order matters: schema and more must exist before evaluate adds fields to them and
     * builds the session.
     */
    private final GroupNob more = schema.addGroup("More").forEach(SchemaExpressions.hide());
    private final SchemaSession session = evaluate();

    private SchemaSession evaluate() {
        schema.addString("Name", TypedKey.of("name")).tooltip("Full name");
        more.addString("Note", TypedKey.of("note")).forEach(SchemaExpressions.readOnly(), SchemaExpressions.warn());
        return schema.build().evaluate(Map.of("name", "Bo"));
    }

    /**
     * Filters every entry under /# and returns the paths in the order selectEntries gives them.
     */
    private List<String> paths(SessionEntryQualifier qualifier) {
        return SessionEntry.getPaths(qualifier.filter(session.selectEntries("/#")));
    }

    @Test
    void qualifiesEntriesByNodeTypeAndState() {
        // Value type, hidden state and the node's path must all hold for name.
        SessionEntryQualifier q = new SessionEntryQualifier().valueType(STRING).hidden(false)
                .node(new SchemaNodeQualifier().path("/name"));

        assertTrue(q.apply(session.selectEntry("/name")));
        // Only note is both read-only and warned.
        assertEquals(List.of("/note"), paths(new SessionEntryQualifier().readOnly(true).warning(true)));
    }

    @Test
    void hiddenIsInheritedFromTheGroup() {
        // The group entry, reported at its select-all path, is hidden by its rule, and note
        // inherits hidden from it.
        assertEquals(List.of(more.getSelectAllPath(), "/note"), paths(new SessionEntryQualifier().hidden(true)));
        assertEquals(List.of("/name"), paths(new SessionEntryQualifier().label("Name").tooltip("Full name")));
    }

    @Test
    void readOnlyIsNotAskedOfEntriesWithoutValue() {
        // readOnly(false) matches the group entry and name; note is read-only and drops out.
        assertEquals(List.of(more.getSelectAllPath(), "/name"), paths(new SessionEntryQualifier().readOnly(false)));
        assertFalse(new SessionEntryQualifier().apply(null));
    }
}
