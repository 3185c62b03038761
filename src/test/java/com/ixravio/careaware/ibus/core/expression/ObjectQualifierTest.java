/*
 * Tests ObjectQualifier, which builds rules such as like, greaterThan, equal and in on named
 * fields and combines them with AND to match items or to filter collections and maps. The tests
 * also show that copies are independent, that an identical rule is kept only once, and that
 * any/all operators compare every value of a multi-valued field. A qualifier built from an
 * expression is checked to survive Java serialization unchanged.
 */
package com.ixravio.careaware.ibus.core.expression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ObjectQualifierTest {

    static class Item {
        final String name;
        final int size;
        final List<String> tags;

        Item(String name, int size, String... tags) {
            this.name = name;
            this.size = size;
            this.tags = Arrays.asList(tags);
        }
    }

    /**
     * Three fixtures: apple (size 3, red fruit), melon (size 9, green fruit) and leek (size 5,
     * green).
     */
    private final Item apple = new Item("apple", 3, "red", "fruit");
    private final Item melon = new Item("melon", 9, "green", "fruit");
    private final Item leek = new Item("leek", 5, "green");

    @Test
    void rulesCombineWithAndOverFilteredCollectionsAndMaps() {
        // "*e*" matches names containing "e", which covers all three items. size > 4 then drops
        // apple, leaving melon and leek.
        ObjectQualifier<Item> q = ObjectQualifier.<Item>newInstance().like("name", "*e*").greaterThan("size", 4);
        assertEquals(Arrays.asList(melon, leek), q.filter(Arrays.asList(apple, melon, leek)));
        assertTrue(q.anyApply(Arrays.asList(apple, leek)));
        // A null collection gives false.
        assertFalse(q.anyApply(null));

        Map<String, Item> byName = new LinkedHashMap<>();
        byName.put("a", apple);
        byName.put("m", melon);
        byName.put("l", leek);
        // keys select entries in key order, then the rules filter their values
        assertEquals(Arrays.asList("l", "m"), Arrays.asList(q.copy().key("l", "m", "x").filter(byName).keySet().toArray()));
        // key() with no keys selects nothing, while a qualifier with no rules matches everything,
        // null included.
        assertTrue(ObjectQualifier.<Item>newInstance().key().matchesNone());
        assertTrue(ObjectQualifier.newInstance().matchesAll());
        assertTrue(ObjectQualifier.newInstance().apply(null));
    }

    @Test
    void copiesAreIndependentAndEqualRulesAreAddedOnce() {
        // The repeated equal("size", 3) is stored only once.
        ObjectQualifier<Item> q = ObjectQualifier.<Item>newInstance().equal("size", 3).equal("size", 3);
        assertEquals(1, q.getExpressions().size());
        ObjectQualifier<Item> copy = q.copy();
        assertEquals(q, copy);
        // Adding a rule to the copy leaves the original with its single rule, so only the copy
        // rejects apple.
        copy.in("name", "melon");
        assertEquals(1, q.getExpressions().size());
        assertTrue(q.apply(apple));
        assertFalse(copy.apply(apple));
    }

    @Test
    void anyAndAllCompareEveryValueOfTheFieldPaths() {
        List<Expression<? super Item, ?>> green = Arrays.asList(Expressions.constant("green"));
        // melon's tags are "green" and "fruit", so any matches but all fails. leek has only
        // "green", so all holds.
        assertTrue(OperatorExpression.<Item>any(Expressions.field("tags"), Operator.EQUAL, green).apply(melon));
        assertFalse(OperatorExpression.<Item>all(Expressions.field("tags"), Operator.EQUAL, green).apply(melon));
        assertTrue(OperatorExpression.<Item>all(Expressions.field("tags"), Operator.EQUAL, green).apply(leek));
    }

    @Test
    void expressionQualifiersSurviveSerialization() throws Exception {
        BooleanQualifier<Integer> small = Expressions.intoQualifier(Expressions.booleanOperator(Expressions.thisInteger(), Operator.LESS_THAN, Expressions.constant(5)));
        assertTrue(small.apply(4));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(small);
        }
        @SuppressWarnings("unchecked")
        BooleanQualifier<Integer> read = (BooleanQualifier<Integer>) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // The deserialized qualifier is a new object, yet it equals the original and evaluates the
        // same way: 4 < 5 holds and 7 does not.
        assertNotSame(small, read);
        assertEquals(small, read);
        assertTrue(read.apply(4));
        assertFalse(read.apply(7));
    }
}
