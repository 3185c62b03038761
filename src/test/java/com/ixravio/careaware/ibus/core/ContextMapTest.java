/*
 * Exercises the immutable typed map and its builder: each test builds a map through
 * ContextMap.newBuilder, or from an existing map, and then checks reads, defaults, removal by
 * null, key filtering, snapshot isolation and content-based equality. Lookups succeed with a
 * freshly made key of the same name, so entries are reached by key name. The key constants hold no
 * state, so the tests can run in any order.
 */
package com.ixravio.careaware.ibus.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ContextMapTest {

    /**
     * Keys are made once and shared, but the tests show that any TypedKey.of with the same name
     * reaches the same entry, so these constants are a convenience and not identity-bound.
     */
    private static final TypedKey<Integer> A = TypedKey.of("a");
    private static final TypedKey<String> B = TypedKey.of("b");
    private static final TypedKey<List<String>> LIST = TypedKey.of("list");
    /**
     * A key whose value is itself a ContextMap, used to check nested reads through getContextMap.
     */
    private static final TypedKey<ContextMap> NESTED = TypedKey.of("nested");
    private static final TypedKey<byte[]> BYTES = TypedKey.of("bytes");

    @Test
    void typedValuesListsAndNestedMaps() {
        ContextMap inner = ContextMap.newBuilder().put(B, "x").build();
        ContextMap map = ContextMap.newBuilder().put(A, 1).put(LIST, List.of("p", "q")).put(NESTED, inner).build();

        // A new key instance named "a" finds the value stored under A, so lookup goes by name
        // rather than by instance.
        assertEquals(1, map.get(TypedKey.<Integer>of("a")));
        assertEquals(List.of("p", "q"), map.getList(LIST));
        assertEquals("x", map.getContextMap(NESTED).get(B));
        // Three entries: the nested map counts as one entry, not as its inner keys.
        assertEquals(3, map.size());
    }

    @Test
    void missingKeysGiveDefaults() {
        ContextMap map = ContextMap.newBuilder().put(A, 1).build();

        assertNull(map.get(B));
        assertEquals("d", map.get(B, "d"));
        // Absent list and map keys give empty values instead of null: getList returns an empty
        // list and getContextMap returns the shared EMPTY instance itself.
        assertTrue(map.getList(LIST).isEmpty());
        assertSame(ContextMap.EMPTY, map.getContextMap(NESTED));
        assertFalse(ContextMap.EMPTY.containsKey(A));
        // A builder with no entries yields null from buildOrNullIfEmpty rather than an empty map.
        assertNull(ContextMap.newBuilder().buildOrNullIfEmpty());
    }

    @Test
    void putNullRemovesAndPutIfAbsentKeepsExisting() {
        ContextMap.Builder builder = ContextMap.newBuilder().put(A, 1).put(B, "b");

        // put with null deletes B, putIfAbsent leaves A at 1 and adds c, and putIfAbsent with a
        // null value adds nothing, so the final key set is exactly a and c.
        builder.put(B, null).putIfAbsent(A, 2).putIfAbsent(TypedKey.of("c"), "c").putIfAbsent(TypedKey.of("n"), null);
        ContextMap map = builder.build();

        assertFalse(map.containsKey(B));
        assertEquals(1, map.get(A));
        assertEquals(Set.of("a", "c"), map.keySet());
    }

    @Test
    void putIfAbsentFromMapSkipsPresentKeys() {
        // Plain map entries are matched by string key: "a" is already present so 5 is ignored,
        // while "b" is new and is added.
        ContextMap map = ContextMap.newBuilder().put(A, 1).putIfAbsent(Map.of("a", 5, "b", "new")).build();

        assertEquals(1, map.get(A));
        assertEquals("new", map.get(B));
    }

    @Test
    void retainAllAndRemoveAllWorkByKeyName() {
        ContextMap.Builder builder = ContextMap.newBuilder().put(A, 1).put(B, "b").put(TypedKey.of("c"), 3);

        // retainAll keeps a and c in insertion order, which the List comparison checks; the
        // builder is changed in place, so removeAll on the next line starts from {a, c} and leaves
        // only c.
        assertEquals(List.of("a", "c"), List.copyOf(builder.retainAll(List.of(A, TypedKey.of("c"))).build().keySet()));
        assertEquals(Set.of("c"), builder.removeAll(List.of(A)).build().keySet());
        // An empty retain list removes every remaining key.
        assertTrue(builder.retainAll(List.of()).build().isEmpty());
    }

    @Test
    void builtMapIsASnapshotAndReadOnly() {
        ContextMap.Builder builder = ContextMap.newBuilder().put(A, 1);
        ContextMap map = builder.build();

        // Changing the builder after build must not reach the map already built.
        builder.put(A, 2);

        assertEquals(1, map.get(A));
        // builder() on a map starts a new builder seeded from its entries.
        assertEquals(2, map.builder().put(A, 2).build().get(A));
        // The map() view refuses writes.
        assertThrows(UnsupportedOperationException.class, () -> map.map().put("z", 0));
    }

    @Test
    void equalMapsWithEqualArraysHashAlike() {
        // Two distinct byte arrays with the same contents: equality and hashing must compare array
        // contents, not identity, or the HashSet below would hold two entries.
        ContextMap m1 = ContextMap.newBuilder().put(BYTES, new byte[] { 1, 2 }).put(A, 1).build();
        ContextMap m2 = ContextMap.newBuilder().put(BYTES, new byte[] { 1, 2 }).put(A, 1).build();

        assertEquals(m1, m2);
        assertEquals(m1.hashCode(), m2.hashCode());
        assertEquals(1, new HashSet<>(List.of(m1, m2)).size());
        // Copying m1 through newBuilder(m1) and changing one byte must make the maps unequal.
        assertNotEquals(m1, ContextMap.newBuilder(m1).put(BYTES, new byte[] { 1, 3 }).build());
    }

    @Test
    void typedKeyRefusesBlankAndNull() {
        // A name of only whitespace is refused with IllegalArgumentException, while null gives
        // NullPointerException.
        assertThrows(IllegalArgumentException.class, () -> TypedKey.of(" "));
        assertThrows(NullPointerException.class, () -> TypedKey.of(null));
    }
}
