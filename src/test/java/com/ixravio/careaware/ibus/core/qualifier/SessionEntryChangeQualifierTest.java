/*
 * Checks how SessionEntryChangeQualifier filters the SessionEntryChange records that a
 * SchemaSession hands its entry handlers. The session's schema has a name string and a list of tag
 * strings. The handler appends every change to a shared list, which the tests filter by change
 * type, update kinds and entry.
 */
package com.ixravio.careaware.ibus.core.qualifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixravio.careaware.ibus.core.TypedKey;
import com.ixravio.careaware.ibus.core.schema.nob.SchemaNob;
import com.ixravio.careaware.ibus.core.schema.session.ComparableEntry;
import com.ixravio.careaware.ibus.core.schema.session.ListEntry;
import com.ixravio.careaware.ibus.core.schema.session.SchemaSession;
import com.ixravio.careaware.ibus.core.schema.session.SessionEntryChange;
import com.ixravio.careaware.ibus.core.schema.session.SessionEntryChange.Type;
import com.ixravio.careaware.ibus.core.schema.session.SessionEntryChange.Update;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class SessionEntryChangeQualifierTest {

    /**
     * Must be declared before session: field initializers run in order, and evaluate registers
     * changes::addAll on this list.
     */
    private final List<SessionEntryChange> changes = new ArrayList<>();
    private final SchemaSession session = evaluate();

    private SchemaSession evaluate() {
        SchemaNob s = SchemaNob.newContextMapSchema();
        s.addString("Name", TypedKey.of("name"));
        s.addListOfStrings("Tags", TypedKey.of("tags"));
        // Tags start with "a"; the handler is registered only after evaluation.
        SchemaSession ss = s.build().evaluate("{\"tags\":[\"a\"]}");
        ss.addEntryHandler(changes::addAll);
        return ss;
    }

    @Test
    void filtersTheChangesAHandlerReceives() {
        ComparableEntry name = session.selectEntry("/name");
        name.setInput("Al");
        session.<ListEntry>selectEntry("/tags").addEntry("b");

        // Setting name's input gives exactly one UPDATE carrying INPUT for that entry. Adding "b"
        // gives one LIST_ADD.
        List<SessionEntryChange> inputs = new SessionEntryChangeQualifier().type(Type.UPDATE).updates(Update.INPUT)
                .entry(name).filter(changes);
        assertEquals(1, inputs.size());
        assertEquals(1, new SessionEntryChangeQualifier().type(Type.LIST_ADD).filter(changes).size());
    }

    @Test
    void updatesCriterionRefusesChangesWithoutUpdates() {
        // Removing index 0 drops "a" and records a LIST_REMOVE change.
        session.<ListEntry>selectEntry("/tags").removeEntry(0);
        SessionEntryChange removal = new SessionEntryChangeQualifier().type(Type.LIST_REMOVE).filter(changes).get(0);

        // A removal carries no updates, so any updates criterion rejects it, while an empty
        // qualifier accepts any non-null change.
        assertFalse(new SessionEntryChangeQualifier().updates(Update.INPUT).apply(removal));
        assertTrue(new SessionEntryChangeQualifier().apply(removal));
        assertFalse(new SessionEntryChangeQualifier().apply(null));
    }

    @Test
    void copyKeepsItsOwnCriteria() {
        session.<ComparableEntry>selectEntry("/name").setInput("Al");
        SessionEntryChangeQualifier q = new SessionEntryChangeQualifier().type(Type.UPDATE);
        SessionEntryChangeQualifier copy = q.copy();
        // type replaces the set that addType widened, leaving only LIST_REMOVE, so q matches none
        // of the UPDATE changes while the copy taken earlier still matches them all.
        q.addType(Type.LIST_ADD).type(Type.LIST_REMOVE);

        assertEquals(changes, copy.filter(changes));
        assertTrue(q.filter(changes).isEmpty());
    }
}
