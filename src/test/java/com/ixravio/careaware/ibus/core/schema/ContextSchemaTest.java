/*
 * Builds a ContextSchema by hand with SchemaNode.Builder rather than SchemaNob. It checks node
 * selection by path, the static helpers on SchemaNode, translations copied through
 * ContextSchema.Builder, and evaluation of JSON text and maps into ContextMap output. In path
 * patterns * stands for one level and # for all below, and malformed patterns throw
 * IllegalArgumentException.
 */
package com.ixravio.careaware.ibus.core.schema;

import static com.ixravio.careaware.ibus.core.schema.ValueType.INTEGER;
import static com.ixravio.careaware.ibus.core.schema.ValueType.LIST;
import static com.ixravio.careaware.ibus.core.schema.ValueType.MAP;
import static com.ixravio.careaware.ibus.core.schema.ValueType.STRING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixravio.careaware.ibus.core.ContextMap;
import com.ixravio.careaware.ibus.core.TypedKey;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ContextSchemaTest {

    /**
     * Paths are given whole rather than derived from keys, so the untyped grp node can hold a
     * child whose path is /age, not /grp/age.
     */
    private static SchemaNode node(ValueType type, String key, String path, SchemaNode... children) {
        return new SchemaNode.Builder().valueType(type).key(key).path(path).childNodes(children).build();
    }

    /**
     * The root has an empty key and path. rows is a list whose "*" element node is a map holding
     * col.
     */
    private final ContextSchema schema = new ContextSchema.Builder().root(node(MAP, "", "",
            node(STRING, "name", "/name"),
            node(null, "grp", "/grp", node(INTEGER, "age", "/age")),
            node(LIST, "rows", "/rows", node(MAP, "*", "/rows/*", node(STRING, "col", "/rows/*/col")))))
            .build();

    @Test
    void handBuiltSchemaAnswersNodeQueries() {
        List<SchemaNode> all = schema.selectNodes("/#");

        assertEquals("/age", schema.selectNode("/age").getPath());
        assertEquals(List.of("col"), SchemaNode.getKeys(schema.selectNodes("/rows/*/col")));
        // /# lists every node below the root depth first in declaration order, including the
        // untyped group and the list element node.
        assertEquals(List.of("/name", "/grp", "/age", "/rows", "/rows/*", "/rows/*/col"), SchemaNode.getPaths(all));
        // name and col are the two STRING nodes.
        assertEquals(2, SchemaNode.groupByValueType(all).get(STRING).size());
        // mapByPath keeps the same node instances; /rows is fourth in the list.
        assertSame(all.get(3), SchemaNode.mapByPath(all).get("/rows"));
        assertNull(schema.selectNode("/nope"));
    }

    @Test
    void selectNodesRejectsMalformedPaths() {
        assertThrows(IllegalArgumentException.class, () -> schema.selectNodes("/rows/./col"));
        assertThrows(IllegalArgumentException.class, () -> schema.selectNodes("/#/col"));
        assertThrows(IllegalArgumentException.class, () -> schema.selectNodes("/"));
    }

    @Test
    void builderCopiedFromASchemaLeavesThatSchemaUnchanged() {
        // labeled sets fr, and more builds from labeled and adds de. labeled keeps only fr, and
        // more keeps insertion order, fr then de.
        ContextSchema labeled = new ContextSchema.Builder(schema).translations(Map.of("fr", Map.of("Name", "Nom"))).build();
        ContextSchema more = new ContextSchema.Builder(labeled).addTranslations(Map.of("de", Map.of("Name", "Name"))).build();

        assertEquals(Map.of("fr", Map.of("Name", "Nom")), labeled.getTranslations());
        assertEquals(List.of("fr", "de"), List.copyOf(more.getTranslations().keySet()));
    }

    @Test
    void selectNodeRejectsSeveralMatches() {
        assertThrows(IllegalArgumentException.class, () -> schema.selectNode("/*"));
    }

    @Test
    void evaluatesJsonMapsAndContextMaps() {
        // age arrives as the string "7". The INTEGER node converts it, so captureJson writes 7
        // unquoted and the output holds Integer 7.
        String json = "{\"name\":\"Bo\",\"age\":\"7\",\"rows\":[{\"col\":\"x\"}]}";
        ContextMap fromJson = schema.evaluate(json).captureOutput();

        assertEquals("{\"name\":\"Bo\",\"age\":7,\"rows\":[{\"col\":\"x\"}]}", schema.evaluate(json).captureJson());
        assertEquals(7, fromJson.get(TypedKey.<Integer>of("age")));
        // A plain Java map with the same values, or a ContextMap already produced, yields an equal
        // ContextMap.
        assertEquals(fromJson, schema.apply(Map.of("name", "Bo", "age", 7, "rows", List.of(Map.of("col", "x")))));
        assertEquals(fromJson, schema.apply(fromJson));
    }
}
