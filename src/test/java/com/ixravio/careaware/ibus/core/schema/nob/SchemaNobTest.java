/*
 * Checks that nob builders yield the expected schema: nobs added to a context-map schema or a
 * class-based schema become a ContextSchema through build(), whose nodes are selected by path and
 * whose evaluate() gives a SchemaSession of entries. Paths join keys with "/", use "*" for each
 * list element and "#" for a node with its whole subtree, and groups add no path segment of their
 * own.
 */
package com.ixravio.careaware.ibus.core.schema.nob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixravio.careaware.ibus.core.TypedKey;
import com.ixravio.careaware.ibus.core.schema.ContextSchema;
import com.ixravio.careaware.ibus.core.schema.NodeAttributes;
import com.ixravio.careaware.ibus.core.schema.SchemaExpressions;
import com.ixravio.careaware.ibus.core.schema.ValueType;
import com.ixravio.careaware.ibus.core.schema.session.ComparableEntry;
import com.ixravio.careaware.ibus.core.schema.session.SchemaSession;
import com.ixravio.careaware.ibus.core.schema.session.SessionEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class SchemaNobTest {

    /**
     * Nested field type: the object schema turns it into a context map, so Person.home yields the
     * node /home/street.
     */
    static class Address {
        String street;
    }

    /**
     * Eight fields, yet the object schema test expects six root nodes and selects all six of
     * ipAddress, age, tags, aliases, home and extras, so the static count and the transient cache
     * are the two left out.
     */
    static class Person {
        static int count;
        transient String cache;
        String ipAddress;
        int age;
        List<String> tags;
        String[] aliases;
        Address home;
        Map<String, String> extras;
    }

    /**
     * Keeps the order in which selectNobs returned the nobs, so assertions check order as well as
     * content.
     */
    private static List<String> paths(List<Nob> nobs) {
        List<String> paths = new ArrayList<>();
        nobs.forEach(nob -> paths.add(nob.getSelectAllPath()));
        return paths;
    }

    @Test
    void contextMapSchemaBuildsOneNodePerNob() {
        SchemaNob s = SchemaNob.newContextMapSchema();
        s.addString("Name", TypedKey.of("name"));
        s.addRange("Age", TypedKey.<Integer>of("age"), 0, 150);
        // Port and Host are added to the Net group yet are selected as /port and /host.
        GroupNob net = s.addGroup("Net");
        net.addNetworkPort("Port", TypedKey.of("port"));
        net.addNetworkAddress("Host", TypedKey.of("host"));
        s.addLabel("Header");
        s.addSpacer();
        s.addPassword("Secret", TypedKey.of("secret"));
        s.addTimeDuration("Wait", TypedKey.of("wait"), TimeUnit.SECONDS);
        s.addListOf(ValueType.INTEGER, "Ids", TypedKey.of("ids"));
        s.addListOfContextMaps("Rows", TypedKey.of("rows")).elementNob().addString("Col", TypedKey.of("col"));
        s.addContextMap("Home", TypedKey.of("home")).addString("Street", TypedKey.of("street"));

        ContextSchema cs = s.build();

        assertEquals(ValueType.INTEGER, cs.selectNode("/age").getValueType());
        assertEquals(ValueType.INTEGER, cs.selectNode("/port").getValueType());
        assertEquals(TimeUnit.SECONDS, cs.selectNode("/wait").getAttributes().get(NodeAttributes.TYPE_TIME_DURATION));
        assertEquals(true, cs.selectNode("/secret").getAttributes().get(NodeAttributes.TYPE_PASSWORD));
        assertEquals(ValueType.INTEGER, cs.selectNode("/ids/*").getValueType());
        assertEquals(ValueType.STRING, cs.selectNode("/rows/*/col").getValueType());
        assertEquals(ValueType.STRING, cs.selectNode("/home/street").getValueType());
        // Sixteen is the whole tree under /#, which, as the subtree test shows, includes the root
        // node itself.
        assertEquals(16, cs.selectNodes("/#").size());
    }

    @Test
    void objectSchemaFollowsFieldTypes() {
        ContextSchema cs = SchemaNob.newObjectSchema(Person.class).build();

        assertEquals(6, cs.getRoot().getChildNodes().size());
        // Field types decide node types: int gives INTEGER, a List<String> and a String[] both
        // give lists of STRING elements, a nested class gives a context map of its fields, and a
        // Map stays one MAP node.
        assertEquals(ValueType.INTEGER, cs.selectNode("/age").getValueType());
        assertEquals(ValueType.STRING, cs.selectNode("/tags/*").getValueType());
        assertEquals(ValueType.STRING, cs.selectNode("/aliases/*").getValueType());
        assertEquals(ValueType.STRING, cs.selectNode("/home/street").getValueType());
        assertEquals(ValueType.MAP, cs.selectNode("/extras").getValueType());
        // With null input the entries still exist; the label comes from the field name, so
        // ipAddress reads "IP address".
        assertEquals("IP address", cs.evaluate(null).<SessionEntry>selectEntry("/ipAddress").getLabel());
    }

    @Test
    void groupAddContextMapInObjectSchemaGivesContextMapNob() {
        // A group in an object schema still takes a context map nob and leaves it at /extra.
        GroupNob group = SchemaNob.newObjectSchema(Address.class).addGroup("Group");
        ContextMapNob extra = group.addContextMap("Extra", TypedKey.of("extra"));

        assertEquals("/extra", extra.getSelectAllPath());
    }

    @Test
    void hashSelectsOnlyTheSubtree() {
        SchemaNob s = SchemaNob.newContextMapSchema();
        s.addContextMap("A", TypedKey.of("a")).addString("X", TypedKey.of("x"));
        s.addString("AB", TypedKey.of("ab"));

        // /a/# selects /a and its descendants but not /ab, which only shares the text prefix; /#
        // lists the root as "" and then the nodes in the order they were added.
        assertEquals(List.of("/a", "/a/x"), paths(s.selectNobs("/a/#")));
        assertEquals(List.of("", "/a", "/a/x", "/ab"), paths(s.selectNobs("/#")));
        assertThrows(IllegalArgumentException.class, () -> s.selectNobs("/a/"));
    }

    @Test
    void removedNobCanBeAddedBackOnce() {
        SchemaNob s = SchemaNob.newContextMapSchema();
        StringNob name = s.addString("Name", TypedKey.of("name"));

        // build() reflects the nobs present at each call: removeNob drops the node and one addNob
        // brings it back, while a second addNob of the same nob returns false, leaving exactly one
        // /name node.
        assertTrue(s.removeNob(name));
        assertNull(s.build().selectNode("/name"));
        assertTrue(s.addNob(name));
        assertFalse(s.addNob(name));
        assertEquals(1, s.build().selectNodes("/name").size());
    }

    @Test
    void rangeFlagsAndDropsInputOutsideIt() {
        SchemaNob s = SchemaNob.newContextMapSchema();
        s.addRange("Ratio", TypedKey.<Double>of("ratio"), 0.0, 1.0);
        // 1.5 lies above the upper bound 1.0, so the entry is flagged and its output is null;
        // setInput takes text, and "0.5" becomes the Double 0.5, which clears the error.
        ComparableEntry ratio = s.build().evaluate(Map.of("ratio", 1.5)).selectEntry("/ratio");

        assertTrue(ratio.isError());
        assertNull(ratio.getOutput());
        ratio.setInput("0.5");
        assertFalse(ratio.isError());
        assertEquals(0.5, ratio.getOutput());
    }

    @Test
    void emailAndNetworkAddressFlagMalformedText() {
        SchemaNob s = SchemaNob.newContextMapSchema();
        s.addEmailAddress("Mail", TypedKey.of("mail"));
        s.addNetworkAddress("Host", TypedKey.of("host"));
        // An octet of 300 is outside what IPv4 allows, so the host is flagged while the email
        // passes; the last check shows an absent email is not an error.
        SchemaSession ss = s.build().evaluate(Map.of("mail", "a@b.org", "host", "300.1.1.1"));

        assertFalse(ss.<SessionEntry>selectEntry("/mail").isError());
        assertTrue(ss.<SessionEntry>selectEntry("/host").isError());
        ss.<ComparableEntry>selectEntry("/host").setInput("10.0.0.1");
        assertFalse(ss.<SessionEntry>selectEntry("/host").isError());
        assertFalse(s.build().evaluate(null).<SessionEntry>selectEntry("/mail").isError());
    }

    @Test
    void hyperlinkIsReadOnlyAndBindingDefaultsToImplementation() {
        SchemaNob s = SchemaNob.newContextMapSchema();
        // The hyperlink becomes a read-only entry whose input is the URL and which stays out of
        // the captured JSON; the binding is captured under interface name, a dot and binding name,
        // with the implementation class name as value.
        StringNob docs = s.addHyperlink("Docs", "http://docs");
        s.addNamedBinding(Runnable.class, "fast", Thread.class);
        SchemaSession ss = s.build().evaluate(null);
        ComparableEntry link = ss.selectEntry(docs.getSelectAllPath());

        assertEquals("http://docs", link.getInput());
        assertTrue(link.isReadOnly());
        assertEquals("{\"java.lang.Runnable.fast\":\"java.lang.Thread\"}", ss.captureJson());
    }

    @Test
    void clearDefaultStatementsDropsBuiltInRules() {
        SchemaNob s = SchemaNob.newContextMapSchema();
        s.addBoolean("On", TypedKey.of("on"));
        s.addBoolean("Off", TypedKey.of("off")).clearDefaultStatements();

        // Both booleans are false, yet only "off" is captured: the default statements of "on"
        // leave its false value out, and clearing them keeps it.
        assertEquals("{\"off\":false}", s.build().evaluate(Map.of("on", false, "off", false)).captureJson());
    }

    @Test
    void thisOutputInAListReadsTheSameElement() {
        SchemaNob s = SchemaNob.newContextMapSchema();
        ContextMapNob row = s.addListOfContextMaps("Rows", TypedKey.of("rows")).elementNob();
        StringNob kind = row.addString("Kind", TypedKey.of("kind"));
        // thisOutput() reads the Kind of the same list element, so each row's Note follows its own
        // Kind: row 0 has "a" and stays visible, row 1 has "" and is hidden, and the select-this
        // path writes that element as ".".
        row.addString("Note", TypedKey.of("note")).forEach(SchemaExpressions.setHidden(kind.thisOutput().isEmpty()));
        SchemaSession ss = s.build().evaluate("{\"rows\": [{\"kind\": \"a\"}, {\"kind\": \"\"}]}");

        assertEquals("/rows/./note", s.<Nob>selectNob("/rows/*/note").getSelectThisPath());
        assertFalse(ss.<SessionEntry>selectEntry("/rows/0/note").isHidden());
        assertTrue(ss.<SessionEntry>selectEntry("/rows/1/note").isHidden());
    }
}
