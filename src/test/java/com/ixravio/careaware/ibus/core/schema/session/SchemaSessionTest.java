/*
 * Checks SchemaSession: a schema evaluated against a map, JSON text or null yields entries
 * addressed by path, which callers edit through ComparableEntry and ListEntry while registered
 * handlers receive the changes. Session options choose the label locale, the output map type and a
 * read-only mode.
 */
package com.ixravio.careaware.ibus.core.schema.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixravio.careaware.ibus.core.TypedKey;
import com.ixravio.careaware.ibus.core.schema.ContextSchema;
import com.ixravio.careaware.ibus.core.schema.SchemaExpressions;
import com.ixravio.careaware.ibus.core.schema.nob.SchemaNob;
import com.ixravio.careaware.ibus.core.schema.session.SessionEntryChange.Type;
import com.ixravio.careaware.ibus.core.schema.session.SessionEntryChange.Update;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.junit.jupiter.api.Test;

class SchemaSessionTest {

    /**
     * Each call builds a new schema holding a string /name and a string list /tags.
     */
    private static ContextSchema nameAndTags() {
        SchemaNob s = SchemaNob.newContextMapSchema();
        s.addString("Name", TypedKey.of("name"));
        s.addListOfStrings("Tags", TypedKey.of("tags"));
        return s.build();
    }

    private static SchemaSession tags(String... tags) {
        return nameAndTags().evaluate(Map.of("tags", List.of(tags)));
    }

    @Test
    void entriesChangeAndHandlersHearOfIt() {
        SchemaSession ss = nameAndTags().evaluate("{\"name\":\"Bo\",\"tags\":[\"a\",\"b\"]}");
        List<SessionEntryChange> seen = new ArrayList<>();
        // The handler receives a collection of changes per call; this one keeps them all.
        SessionEntryHandler handler = seen::addAll;
        ss.addEntryHandler(handler);
        ComparableEntry name = ss.selectEntry("/name");
        ListEntry tags = ss.selectEntry("/tags");

        name.setInput("Al");
        // One setInput gives exactly one change, for that same entry, marked as an input update.
        assertEquals(1, seen.size());
        assertSame(name, seen.get(0).getEntry());
        assertTrue(seen.get(0).containsUpdate(Update.INPUT));
        tags.addEntry("c");
        assertTrue(seen.stream().anyMatch(c -> c.getType() == Type.LIST_ADD && c.getEntry().getPath().equals("/tags/2")));
        // From [a, b, c], moving index 2 to 0 gives [c, a, b] and removing index 1 gives [c, b];
        // paths follow the new positions, so the entries become /tags/0 and /tags/1.
        tags.moveEntry(2, 0);
        tags.removeEntry(1);
        assertEquals(List.of("c", "b"), tags.getOutput());
        assertEquals(List.of("/tags/0", "/tags/1"), SessionEntry.getPaths(ss.selectEntries("/tags/*")));
        assertTrue(ss.removeEntryHandler(handler));
        assertEquals("{\"name\":\"Al\",\"tags\":[\"c\",\"b\"]}", ss.captureJson());
    }

    @Test
    void listIndexesOutsideTheListAreClampedOrRefused() {
        ListEntry tags = tags("a", "b").selectEntry("/tags");

        // Index 2 is past the end of [a, b] and moving 1 onto 1 changes nothing, so both return
        // null; adding at -3 clamps to the front, giving [z, a, b], and moving 0 to 9 clamps to
        // the end, giving [a, b, z].
        assertNull(tags.removeEntry(2));
        assertNull(tags.moveEntry(1, 1));
        tags.addEntry(-3, "z");
        tags.moveEntry(0, 9);
        assertEquals(List.of("a", "b", "z"), tags.getOutput());
        assertEquals("b", tags.<ComparableEntry>getEntry(1).getInput());
    }

    @Test
    void selectEntryRefusesSeveralMatches() {
        SchemaSession ss = tags("a", "b");

        assertThrows(IllegalArgumentException.class, () -> ss.selectEntry("/tags/*"));
        assertThrows(IllegalArgumentException.class, () -> ss.selectEntries("/tags/#/x"));
    }

    @Test
    void optionsTranslateChooseTheMapTypeAndLock() {
        // Tables are keyed by locale name: France (fr_FR) has no table of its own and falls back
        // to "fr", while Canadian French finds "fr_CA".
        SchemaNob s = SchemaNob.newContextMapSchema()
                .translations(Map.of("fr", Map.of("Name", "Nom"), "fr_CA", Map.of("Name", "Nom (CA)")));
        s.addString("Name", TypedKey.of("name"));
        ContextSchema cs = s.build();
        SessionOptions options = new SessionOptions.Builder().locale(Locale.FRANCE).mapType(Map.class).readOnly(true)
                .build();
        SchemaSession ss = cs.evaluate(Map.of("name", "x"), options);

        assertEquals("Nom", ss.<SessionEntry>selectEntry("/name").getLabel());
        assertTrue(ss.<ValueEntry<?>>selectEntry("/name").isReadOnly());
        // Asking for the Map interface yields a LinkedHashMap.
        assertInstanceOf(LinkedHashMap.class, ss.captureOutput());
        assertEquals(Map.of("name", "x"), ss.captureOutput());
        SessionOptions canada = new SessionOptions.Builder().locale(Locale.CANADA_FRENCH).build();
        assertEquals("Nom (CA)", cs.evaluate(null, canada).<SessionEntry>selectEntry("/name").getLabel());
    }

    @Test
    void hiddenGroupHidesItsEntries() {
        SchemaNob s = SchemaNob.newContextMapSchema();
        // hide() on the group hides the entry added inside it; Name, added outside, stays visible.
        s.addGroup("Advanced").forEach(SchemaExpressions.hide()).addString("Host", TypedKey.of("host"));
        s.addString("Name", TypedKey.of("name"));
        SchemaSession ss = s.build().evaluate(null);

        assertTrue(ss.<SessionEntry>selectEntry("/host").isHidden());
        assertFalse(ss.<SessionEntry>selectEntry("/name").isHidden());
    }

    @Test
    void unknownInputKeysAreHiddenAndLeftOut() {
        // A key the schema lacks still gets an entry, hidden and left out of the captured JSON,
        // where the absent tags list appears as [].
        SchemaSession ss = nameAndTags().evaluate("{\"name\":\"Bo\",\"extra\":1}");

        assertTrue(ss.<SessionEntry>selectEntry("/extra").isHidden());
        assertEquals("{\"name\":\"Bo\",\"tags\":[]}", ss.captureJson());
    }

    @Test
    void evaluateRefusesOtherInput() {
        SchemaSession ss = new SchemaSession(nameAndTags(), SessionOptions.DEFAULT);

        // Built directly from the schema and default options, the session rejects an Integer as
        // input.
        assertThrows(IllegalArgumentException.class, () -> ss.evaluate(42));
    }
}
