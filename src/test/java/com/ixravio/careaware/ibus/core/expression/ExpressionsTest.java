/*
 * Exercises the Expressions builders. Pipelines start from thisString, thisList, thisMap,
 * thisValue or a field path and chain steps over the value produced so far. The tests also cover
 * boolean and arithmetic operators, when/elseWhen/elseThen choices, statements run in sequence,
 * variable sections, conversions, unwrap, message formatting and constants. Each test builds an
 * expression, evaluates or executes it on a sample input and asserts the result. Record, a
 * statement defined here, appends its input or a fixed value to a list so the order of execution
 * can be observed.
 */
package com.ixravio.careaware.ibus.core.expression;

import static com.ixravio.careaware.ibus.core.expression.Expressions.constant;
import static com.ixravio.careaware.ibus.core.expression.Expressions.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;


import com.ixravio.careaware.ibus.core.schema.ValueType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExpressionsTest {

    /**
     * Sample object for field paths. inner stays null unless a test sets it, and tags is always
     * "a", "b".
     */
    static class Order {
        String name = " Jo ";
        int qty = 3;
        List<String> tags = Arrays.asList("a", "b");
        Order inner;
    }

    @Test
    void pipelinesChainStepsOverTheValueSoFar() {
        assertEquals("JO!", Expressions.thisString().trim().append("!").evaluate(" JO "));
        // ["a","b"] becomes ["a","b","c"] after add and ["b","c"] after removeAt(0), so size gives
        // 2.
        assertEquals(Integer.valueOf(2), Expressions.<String>thisList().add("c").removeAt(0).size().evaluate(Arrays.asList("a", "b")));
        assertEquals("b", Expressions.<String>thisList().getAt(1).evaluate(Arrays.asList("a", "b")));
        assertEquals(Arrays.asList("x", "y"), Expressions.thisString().split(",").evaluate("x,y"));
        Map<String, Integer> map = new LinkedHashMap<>();
        map.put("k", 7);
        assertEquals(7, Expressions.<Map<String, Integer>>thisMap().<Integer>get("k").evaluate(map));
        assertEquals(Arrays.asList("k"), Expressions.<Map<String, Integer>>thisMap().keys().evaluate(map));

        Order order = new Order();
        order.inner = new Order();
        order.inner.name = "in";
        // The dotted path walks through the nested inner object to its name.
        assertEquals("in", Expressions.<Order>field("inner.name").evaluate(order));
        assertEquals(Integer.valueOf(2), Expressions.<Order>field("tags").asList().size().evaluate(order));
        StringExpression<Order> name = Expressions.<Order>field("name").asString().trim();
        assertEquals("Jo", name.evaluate(order));
        // length applies to the trimmed " Jo ", so "Jo" gives 2.
        assertEquals(Integer.valueOf(2), name.length().evaluate(order));
    }

    @Test
    void stepParametersAreEvaluatedAgainstTheValueTheChainHasProduced() {
        // the index is read from the list that the previous step produced
        Expression<List<Integer>, Integer> last = Expressions.<Integer>thisList().getAt(Expressions.<Integer>thisList().size().subtract(1));
        // For [1, 5, 9] the size step yields 3, minus 1 gives index 2, and getAt returns 9.
        assertEquals(Integer.valueOf(9), Expressions.<List<Integer>>thisValue().andThen(last).evaluate(Arrays.asList(1, 5, 9)));
        // A null input with null bounds yields null instead of throwing. On the next line a null
        // end means the rest of the string, so "hello" from index 1 gives "ello".
        assertNull(Expressions.thisString().subString((Integer) null, null).evaluate(null));
        assertEquals("ello", Expressions.thisString().subString(1, null).evaluate("hello"));
    }

    @Test
    void conditionsAndArithmetic() {
        BooleanExpression<Integer> big = Expressions.booleanOperator(Expressions.thisInteger(), Operator.GREATER_THAN, constant(10));
        // remainder(2) equal to 0 marks even numbers. 12 is both big and even, 11 is only big, and
        // 4 is only even.
        BooleanExpression<Integer> even = Expressions.booleanOperator(Expressions.thisInteger().remainder(2), Operator.EQUAL, constant(0));
        assertTrue(Expressions.and(big, even).evaluate(12));
        assertFalse(Expressions.and(big, even).evaluate(11));
        assertTrue(Expressions.or(big, even).evaluate(4));
        assertTrue(Expressions.not(big).evaluate(3));
        // Negating a not yields the original condition, compared after unwrapping.
        assertSame(big.unwrap(), Expressions.not(big).negate().unwrap());
        assertTrue(Expressions.thisString().isIn(Arrays.asList("a", "b")).evaluate("a"));
        assertTrue(Expressions.thisString().notIn(Arrays.asList("a", "b")).evaluate("c"));
        assertEquals(7, Expressions.operator(Expressions.thisInteger(), Operator.ADD, constant(4)).evaluate(3));
        // Steps run left to right: (1 + 2) * 5 = 15, 15 / 3 = 5, negated to -5.
        assertEquals(Integer.valueOf(-5), Expressions.thisInteger().add(2).multiply(5).divide(3).negate().evaluate(1));
        assertEquals(Integer.valueOf(4), Expressions.thisInteger().absolute().evaluate(-4));
        // ADD is not a comparison, so booleanOperator rejects it.
        assertThrows(IllegalArgumentException.class, () -> Expressions.booleanOperator(Expressions.thisInteger(), Operator.ADD, constant(1)));
    }

    @Test
    void whenChoosesTheFirstTrueBranchAsValueAndAsStatement() {
        // Branches are tried in order. 50 fails the first test (< 10) and passes the second (<
        // 100), giving "medium". 500 fails both and takes elseThen.
        Expression<Integer, String> size = Expressions.when(Expressions.booleanOperator(Expressions.thisInteger(), Operator.LESS_THAN, constant(10)))
                .then(constant("small"))
                .elseWhen(Expressions.booleanOperator(Expressions.thisInteger(), Operator.LESS_THAN, constant(100))).then(constant("medium"))
                .elseThen(constant("large"));
        assertEquals("small", size.evaluate(1));
        assertEquals("medium", size.evaluate(50));
        assertEquals("large", size.evaluate(500));

        List<Object> seen = new ArrayList<>();
        // The same when chain can also build a statement, which runs the chosen branch's statement
        // on the input instead of producing a value.
        ExecutionStatement<String> record = Expressions.when(Expressions.thisString().isEmpty())
                .then(new Record<>(seen, "empty"))
                .elseThen(new Record<>(seen, "full"));
        record.execute("");
        record.execute("x");
        assertEquals(Arrays.asList("empty", "full"), seen);
        // a constant condition folds to the branch it selects
        assertEquals(constant("y").unwrap(), Expressions.when(Expressions.<Object>alwaysFalse()).then(constant("n")).elseThen(constant("y")).unwrap());
    }

    @Test
    void statementsRunInOrderOnTheirInput() {
        List<Object> seen = new ArrayList<>();
        // composeStatements and andThen keep their declared order, so one input records "a", "b",
        // "c".
        Expressions.<String>composeStatements(new Record<>(seen, "a"), new Record<>(seen, "b")).andThen(new Record<>(seen, "c")).execute("x");
        assertEquals(Arrays.asList("a", "b", "c"), seen);

        seen.clear();
        // forEach runs the statement once for each element of the tags list.
        Expressions.<Order>field("tags").asList().forEach(new Record<>(seen, null)).execute(new Order());
        assertEquals(Arrays.asList("a", "b"), seen);

        seen.clear();
        // andThen on an expression passes its result, "t", to the statement.
        Expressions.thisString().trim().andThen(new Record<>(seen, null)).execute(" t ");
        assertEquals(Arrays.asList("t"), seen);
        // doNothing leaves seen unchanged, so it still holds one element.
        Expressions.doNothing().execute("ignored");
        assertEquals(1, seen.size());
    }

    @Test
    void variableSectionsAssignDeclaredVariablesForEachEvaluation() {
        // Declared variables are computed from each input given to an expression the section
        // creates, so trimmed takes a new value on every evaluate.
        VariableSection<String> section = Expressions.newVariableSection();
        StringExpression<Object> trimmed = section.declareString("t", Expressions.thisString().trim());
        Expression<String, String> created = section.create(trimmed.append("|").append(trimmed));
        // " a " trims to "a", giving "a" + "|" + "a".
        assertEquals("a|a", created.evaluate(" a "));
        assertEquals("b|b", created.evaluate("b "));
        NumberExpression<Object, Integer> length = section.declareNumber("n", Expressions.thisString().length());
        // "ab" has length 2, and multiply(2) doubles it to 4.
        assertEquals(4, section.create(length.multiply(2)).evaluate("ab"));
        // A name such as "Bad_name" is rejected, and so is "t", which this section has already
        // declared.
        assertThrows(IllegalArgumentException.class, () -> section.declare("Bad_name", Expressions.thisString()));
        assertThrows(IllegalArgumentException.class, () -> section.declare("t", Expressions.thisString()));
    }

    @Test
    void conversionsChangeTheValueWhileAsOnlyRetypes() {
        // "TRUE" converts to true, while "yes" gives false.
        assertTrue(constant("TRUE").intoBoolean().evaluate(null));
        assertFalse(constant("yes").intoBoolean().evaluate(null));
        assertEquals("12", constant(12).intoString().evaluate(null));
        // intoInteger accepts "12.7" and yields 12, dropping the fraction.
        assertEquals(Integer.valueOf(12), Expressions.thisString().intoInteger().evaluate("12.7"));
        assertEquals(Byte.valueOf((byte) 5), Expressions.thisString().intoByte().evaluate("5"));
        assertEquals(Double.valueOf(2.5), Expressions.thisString().intoDouble().evaluate("2.5"));
        assertEquals(Character.valueOf('x'), Expressions.thisString().intoCharacter().evaluate("x"));
        assertEquals(Long.valueOf(3), ValueType.LONG.converter(Expressions.thisValue()).evaluate("3"));
        // asInteger asserts a type without converting
        assertEquals("12", Expressions.thisValue().asInteger().evaluate("12"));
    }

    @Test
    void unwrapRemovesWrappersAndSingleElementCompositions() {
        Expression<String, String> trim = Expressions.thisString().trim();
        // asString and asComparable only wrap, so unwrapping returns the trim expression itself.
        // The same holds for thisValue followed by trim.
        assertSame(trim.unwrap(), Expressions.unwrap(trim.asString().asComparable()));
        assertSame(trim.unwrap(), Expressions.unwrap(Expressions.<String>thisValue().andThen(trim)));
        BooleanExpression<String> empty = Expressions.thisString().isEmpty();
        assertSame(empty.unwrap(), Expressions.and(empty).unwrap());
        // unwrapAll skips the null entry and unwraps a one-element or to its single condition.
        assertEquals(Arrays.asList(trim.unwrap(), empty.unwrap()), Expressions.unwrapAll(Arrays.asList(trim.asString(), null, Expressions.or(empty))));
        assertNull(Expressions.unwrap(null));
    }

    @Test
    void formatI18NFormatsTheParametersIntoThePattern() {
        // The list supplies {0} as the constant 3 and {1} as the input 4.
        assertEquals("3 of 4 done", Expressions.formatI18N("{0} of {1} done", Expressions.intoList(constant(3), Expressions.thisInteger())).evaluate(4));
    }

    @Test
    void constantsIgnoreTheirInputAndCompareByValue() {
        assertEquals(Arrays.asList(1, 2), constant(Arrays.asList(1, 2)).evaluate("anything"));
        // Constants compare by value: a "v" built separately equals constant("v") and has the same
        // hash code.
        assertEquals(constant(new StringBuilder("v").toString()), constant("v"));
        assertEquals(constant("v").hashCode(), constant("v").hashCode());
        assertFalse(constant("v").equals(constant("w")));
        assertNull(Expressions.alwaysNull().evaluate("x"));
        // Passing an expression as a constant's value is rejected.
        assertThrows(IllegalArgumentException.class, () -> Expressions.constant((Object) Expressions.thisValue()));
    }

    /** Records its input, or a fixed value, when executed. */
    static class Record<T> extends ExecutionStatement.AbstractStatement<T> {
        private final transient List<Object> seen;
        private final Object value;

        Record(List<Object> seen, Object value) {
            this.seen = seen;
            this.value = value;
        }

        @Override
        public void execute(T object) {
            // When the fixed value is null, the input itself is recorded.
            seen.add(value != null ? value : object);
        }

        @Override
        public String format(com.ixravio.careaware.ibus.core.parsable.ParsableFormatter formatter) {
            return "record()";
        }

        @Override
        public boolean equals(Object object) {
            // Beyond super.equals, equality needs the same list instance and the same fixed value,
            // both compared by identity. hashCode uses the list's identity hash to stay consistent
            // with this.
            return super.equals(object) && ((Record<?>) object).value == value && ((Record<?>) object).seen == seen;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(seen);
        }
    }
}
