/*
 * Exercises the rule statements in SchemaExpressions on sessions built from SchemaNob schemas.
 * enforce and suggest set input options; hide, setHidden, readOnly, warn and ignoreOutput mark
 * entries; selectEntry and selectEntries aim a rule at other entries. Rules attach per node with
 * forEach or to the whole schema with addStatement. After setInput the tests see hidden state and
 * output change to match the new input.
 */
package com.ixravio.careaware.ibus.core.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixravio.careaware.ibus.core.TypedKey;
import com.ixravio.careaware.ibus.core.expression.ExecutionStatement;
import com.ixravio.careaware.ibus.core.expression.Expressions;
import com.ixravio.careaware.ibus.core.expression.Operator;
import com.ixravio.careaware.ibus.core.parsable.ParsableFormatter;
import com.ixravio.careaware.ibus.core.schema.nob.BooleanNob;
import com.ixravio.careaware.ibus.core.schema.nob.SchemaNob;
import com.ixravio.careaware.ibus.core.schema.session.ComparableEntry;
import com.ixravio.careaware.ibus.core.schema.session.SchemaSession;
import com.ixravio.careaware.ibus.core.schema.session.SessionEntry;
import com.ixravio.careaware.ibus.core.schema.session.ValueEntry;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class SchemaExpressionsTest {

    /**
     * Builds a one-field schema with the rule on name, evaluates it with the given input and
     * returns that entry.
     */
    private static ComparableEntry nameWith(ExecutionStatement<SessionEntry> rule, String input) {
        SchemaNob s = SchemaNob.newContextMapSchema();
        s.addString("Name", TypedKey.of("name")).forEach(rule);
        return s.build().evaluate(Map.of("name", input)).selectEntry("/name");
    }

    @Test
    void rulesShapeTheEntries() {
        SchemaNob s = SchemaNob.newContextMapSchema();
        BooleanNob advanced = s.addBoolean("Advanced", TypedKey.of("advanced"));
        // Enforced options are red and green. displayAs shows red as "Red", so the display options
        // read "Red", "green".
        s.addString("Color", TypedKey.of("color")).forEach(SchemaExpressions.enforce("red", "green"))
                .displayAs("red", "Red").tooltip("Pick one").attribute(NodeAttributes.COLLAPSED, true);
        // Port is hidden while advanced's output is not true; advanced gets no input here, so port
        // starts hidden.
        s.addInteger("Port", TypedKey.of("port")).forEach(SchemaExpressions.setHidden(
                Expressions.booleanOperator(advanced.thisOutput(), Operator.NOT_EQUAL, Expressions.constant(true))));
        // A schema-level statement selects color and warns it.
        s.addStatement(SchemaExpressions.selectEntry("/color").andThen(SchemaExpressions.warn()));
        SchemaSession ss = s.build().evaluate(Map.of("color", "blue"));
        ComparableEntry color = ss.selectEntry("/color");

        // The input blue is not an enforced option, so the output is null.
        assertNull(color.getOutput());
        assertEquals(List.of("Red", "green"), color.getInputDisplayOptions());
        assertEquals("Pick one", color.getTooltip());
        assertTrue(color.isWarning());
        assertEquals(true, color.getNode().getAttributes().get(NodeAttributes.COLLAPSED));
        assertTrue(ss.<SessionEntry>selectEntry("/port").isHidden());
        ss.<ValueEntry<?>>selectEntry("/advanced").setInput(true);
        // Display text "Red" maps back to the value red. Setting advanced to true has already
        // revealed port.
        color.setInput("Red");
        assertFalse(ss.<SessionEntry>selectEntry("/port").isHidden());
        assertEquals("red", color.getOutput());
    }

    @Test
    void enforceKeepsAnOptionAndMarksTheListEnforced() {
        // b is one of the options, so it is kept as output.
        ComparableEntry name = nameWith(SchemaExpressions.enforce("a", "b"), "b");

        assertEquals("b", name.getOutput());
        assertTrue(name.isEnforcedOptions());
    }

    @Test
    void suggestKeepsOtherValues() {
        // suggest leaves the options unenforced, so c passes through.
        ComparableEntry name = nameWith(SchemaExpressions.suggest("a", "b"), "c");

        assertEquals("c", name.getOutput());
        assertFalse(name.isEnforcedOptions());
        assertEquals(List.of("a", "b"), name.getInputOptions());
    }

    @Test
    void ignoreOutputDithersAndDropsTheOutput() {
        // The entry has input c, yet ignoreOutput leaves it dithered with a null output.
        ComparableEntry name = nameWith(SchemaExpressions.ignoreOutput(), "c");

        assertTrue(name.isDithered());
        assertNull(name.getOutput());
    }

    @Test
    void readOnlyMarksOnlyItsEntry() {
        ComparableEntry name = nameWith(SchemaExpressions.readOnly(), "c");

        assertTrue(name.isReadOnly());
        // The session root stays writable.
        assertFalse(((ValueEntry<?>) name.getSession().getRoot()).isReadOnly());
    }

    @Test
    void valueOverloadsRefuseFunctions() {
        // The Object overload rejects an expression, and enforce rejects a statement given as an
        // option.
        assertThrows(IllegalArgumentException.class, () -> SchemaExpressions.setInput((Object) Expressions.constant("x")));
        assertThrows(IllegalArgumentException.class, () -> SchemaExpressions.enforce("a", SchemaExpressions.hide()));
    }

    @Test
    void selectSchemaEntriesListsEntriesOfASession() {
        SchemaNob s = SchemaNob.newContextMapSchema();
        s.addListOfStrings("Tags", TypedKey.of("tags"));
        SchemaSession ss = s.build().evaluate("{\"tags\":[\"a\",\"b\"]}");

        // The selector is evaluated on the session itself; list element paths use indexes, /tags/0
        // and /tags/1.
        List<SessionEntry> tags = SchemaExpressions.selectSchemaEntries("/tags/*").evaluate(ss);
        assertEquals(List.of("/tags/0", "/tags/1"), SessionEntry.getPaths(tags));
    }

    @Test
    void sessionEntryFunctionsParseAndRun() {
        // Text form of a rule: select /name, then for each entry set the label to "Named" and hide
        // it while its output equals "x".
        ExecutionStatement<SessionEntry> rule = ParsableFormatter.DEFAULT.newParser().parseStatement(
                "SessionEntry.selectEntries(\"/name\").forEach((SessionEntry.setLabel(const(\"Named\")),"
                        + " SessionEntry.setHidden(SessionEntry.getOutput() == const(\"x\"))))");
        SchemaNob s = SchemaNob.newContextMapSchema();
        // The label is null, so "Named" can only come from the rule.
        s.addString(null, TypedKey.of("name"));
        s.addStatement(rule);
        SchemaSession ss = s.build().evaluate(Map.of("name", "x"));

        assertEquals("Named", ss.<SessionEntry>selectEntry("/name").getLabel());
        assertTrue(ss.<SessionEntry>selectEntry("/name").isHidden());
        // Input y no longer equals "x", so name is shown again.
        ss.<ValueEntry<?>>selectEntry("/name").setInput("y");
        assertFalse(ss.<SessionEntry>selectEntry("/name").isHidden());
    }
}
