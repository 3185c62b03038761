/*
 * Checks SchemaNodeQualifier, a chainable set of criteria (value type, key, path, child nodes),
 * all of which must hold for apply to return true. filter keeps the nodes of a list that pass. The
 * schema has a root map holding a name string and a home map with a street string.
 */
package com.ixravio.careaware.ibus.core.qualifier;

import static com.ixravio.careaware.ibus.core.schema.ValueType.MAP;
import static com.ixravio.careaware.ibus.core.schema.ValueType.STRING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixravio.careaware.ibus.core.TypedKey;
import com.ixravio.careaware.ibus.core.schema.ContextSchema;
import com.ixravio.careaware.ibus.core.schema.SchemaNode;
import com.ixravio.careaware.ibus.core.schema.nob.SchemaNob;

import java.util.List;
import org.junit.jupiter.api.Test;

class SchemaNodeQualifierTest {

    /**
     * JUnit makes a new instance per test, so each test gets a freshly built schema.
     */
    private final ContextSchema schema = build();

    private static ContextSchema build() {
        SchemaNob s = SchemaNob.newContextMapSchema();
        s.addString("Name", TypedKey.of("name"));
        s.addContextMap("Home", TypedKey.of("home")).addString("Street", TypedKey.of("street"));
        return s.build();
    }

    @Test
    void qualifiesNodesByTypeKeyPathAndChildren() {
        // Path and key combine as AND: of the two listed paths, only /home/street also has key
        // street, so one path survives.
        SchemaNodeQualifier streets = new SchemaNodeQualifier().valueType(STRING).path("/name", "/home/street")
                .key("street");

        // The root passes although its home child has another key, so a single matching child
        // meets the childNodes criterion.
        assertTrue(new SchemaNodeQualifier().valueType(MAP).childNodes(new SchemaNodeQualifier().key("name"))
                .apply(schema.getRoot()));
        assertEquals(List.of("/home/street"), SchemaNode.getPaths(streets.filter(schema.selectNodes("/#"))));
    }

    @Test
    void everySetCriterionMustHold() {
        SchemaNode name = schema.selectNode("/name");

        assertFalse(new SchemaNodeQualifier().valueType(MAP).key("name").apply(name));
        assertFalse(new SchemaNodeQualifier().valueType(STRING).path("/home/street").apply(name));
        // name has no children, so even an empty child qualifier fails.
        assertFalse(new SchemaNodeQualifier().childNodes(new SchemaNodeQualifier()).apply(name));
        // null is rejected rather than throwing.
        assertFalse(new SchemaNodeQualifier().apply(null));
    }

    @Test
    void addValueTypeWidensTheSet() {
        // addValueType adds to the set instead of replacing it. /# lists name, home and street,
        // and all three are MAP or STRING.
        SchemaNodeQualifier q = new SchemaNodeQualifier().valueType(MAP).addValueType(STRING);

        assertEquals(3, q.filter(schema.selectNodes("/#")).size());
    }

    @Test
    void childQualifierIsCopiedWhenSet() {
        SchemaNodeQualifier child = new SchemaNodeQualifier().key("name");
        SchemaNodeQualifier parent = new SchemaNodeQualifier().childNodes(child);
        SchemaNodeQualifier copy = parent.copy();
        // Changing child afterwards reaches neither parent nor copy, because childNodes stored its
        // own copy of the child.
        child.key("nope");

        assertTrue(parent.apply(schema.getRoot()));
        assertTrue(copy.apply(schema.getRoot()));
        // A qualifier given the changed child now looks for key nope, which the root lacks.
        assertFalse(new SchemaNodeQualifier().childNodes(child).apply(schema.getRoot()));
    }
}
