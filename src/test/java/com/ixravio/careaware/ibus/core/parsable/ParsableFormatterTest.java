/*
 * Drives ParsableFormatter and its ParserSession: expressions, statements and plain objects are
 * formatted to text and parsed back. The DEFAULT and USER_FRIENDLY formats must each round trip an
 * expression to one that evaluates the same, while JSON handles only data. Each parser comes from
 * newParser, and settings such as throwFunctionFailures or registries are chained on the session
 * before parse is called.
 */
package com.ixravio.careaware.ibus.core.parsable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixravio.careaware.ibus.core.expression.ExecutionStatement;
import com.ixravio.careaware.ibus.core.expression.Expression;
import com.ixravio.careaware.ibus.core.expression.Expressions;
import com.ixravio.careaware.ibus.core.expression.Operator;
import com.ixravio.careaware.ibus.core.expression.VariableSection;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ParsableFormatterTest {

    /**
     * Field expressions such as field("age") read these fields by name. The object round trip
     * covers a string, an int, a list, a map and an int array.
     */
    public static class Person {
        String name;
        int age;
        List<String> tags;
        Map<String, Long> scores;
        int[] codes;

        public Person() {
        }

        Person(String name, int age) {
            this.name = name;
            this.age = age;
        }
    }

    @Test
    void expressionsRoundTripThroughText() {
        // age >= 18 and name LIKE "Jo*": true for John at 30, false for John at 12 in both
        // formats.
        Expression<Object, Boolean> adult = Expressions.and(
                Expressions.booleanOperator(Expressions.field("age"), Operator.GREATER_THAN_EQUAL, Expressions.constant(18)),
                Expressions.booleanOperator(Expressions.field("name"), Operator.LIKE, Expressions.constant("Jo*")));
        for (ParsableFormatter formatter : Arrays.asList(ParsableFormatter.DEFAULT, ParsableFormatter.USER_FRIENDLY)) {
            // Each format is parsed by its own formatter's parser, since the two text forms
            // differ.
            Expression<Object, Object> parsed = formatter.newParser().parseExpression(formatter.format(adult));
            assertEquals(Boolean.TRUE, parsed.evaluate(new Person("John", 30)));
            assertEquals(Boolean.FALSE, parsed.evaluate(new Person("John", 12)));
        }
        // Parses hand-written DEFAULT text with lower-case and/like and Field.get calls. Joan
        // passes at exactly 18 because >= includes it; Ann fails the LIKE.
        Expression<Object, Object> typed = ParsableFormatter.DEFAULT.newParser()
                .parseExpression("Field.get(\"age\") >= 18 and Field.get(\"name\") like \"Jo*\"");
        assertEquals(Boolean.TRUE, typed.evaluate(new Person("Joan", 18)));
        assertEquals(Boolean.FALSE, typed.evaluate(new Person("Ann", 40)));
    }

    @Test
    void precedenceAndWhenClauses() {
        ParserSession parser = ParsableFormatter.DEFAULT.newParser();
        // Subtraction groups from the left: (1 - 2) - 3 = -4, not 1 - (2 - 3) = 2.
        assertEquals(-4, parser.<Expression<Object, Object>>parseExpression("1 - 2 - 3").evaluate(null));
        // Multiplication binds tighter: 1 + (2 * 3) = 7.
        assertEquals(7, parser.<Expression<Object, Object>>parseExpression("1 + 2 * 3").evaluate(null));
        // The if/then/else form picks "x" when age is 1 and "y" otherwise.
        Expression<Object, Object> when = parser.parseExpression("if Field.get(\"age\") == 1 then \"x\" else \"y\"");
        assertEquals("x", when.evaluate(new Person("A", 1)));
        assertEquals("y", when.evaluate(new Person("A", 2)));
        // a plain value as the condition of a parenthesised when
        Expression<Object, Object> trimOrSize = parser.parseExpression("VariableSection.create({\"a\":const(true)}, when ($a) then trim() else size())");
        assertEquals("x", trimOrSize.evaluate(" x "));
        Expression<Object, Object> sizeOrTrim = parser.parseExpression("VariableSection.create({\"a\":const(false)}, when ($a) then trim() else size())");
        assertEquals(3, sizeOrTrim.evaluate(" x "));
    }

    @Test
    void userFriendlyVariableSectionsParseBack() {
        VariableSection<Object> section = Expressions.newVariableSection();
        Expression<Object, Object> a = section.declare("a", Expressions.field("age"));
        Expression<Object, Object> k = section.declare("k", Expressions.constant(2));
        // Builds age * k inside a section declaring a and k; for age 30 and k 2 the parsed result
        // is 60.
        Expression<Object, Object> product = section.create(Expressions.operator(a, Operator.MULTIPLY, k));
        String text = ParsableFormatter.USER_FRIENDLY.format(product);
        Expression<Object, Object> parsed = ParsableFormatter.USER_FRIENDLY.newParser().parseExpression(text);

        assertEquals(60, parsed.evaluate(new Person("Ann", 30)));
        // The parsed expression must equal the original, so the section's declarations and
        // variable names survive USER_FRIENDLY text.
        assertEquals(product, parsed);
    }

    @Test
    void statementsParseAndRun() {
        // "()" is an empty statement. Executing it has no effect, and it formats back to "()".
        ExecutionStatement<Object> statement = ParsableFormatter.DEFAULT.newParser().parseStatement("()");
        statement.execute("nothing happens");
        assertEquals("()", ParsableFormatter.DEFAULT.format(statement));
    }

    @Test
    void badTextIsRefused() {
        // throwFunctionFailures(true) turns an unknown function into a ParserException instead of
        // a placeholder.
        ParserSession parser = ParsableFormatter.DEFAULT.newParser().throwFunctionFailures(true);
        // Trailing comma, a single = that is no operator, an unclosed string, a missing colon in a
        // map, and an unknown function.
        for (String text : Arrays.asList("[1, 2,]", "1 = 2", "\"open", "{\"a\" 1}", "noSuchFunction()")) {
            assertThrows(ParserException.class, () -> parser.parse(text), text);
        }
        // by default an unknown function is kept as a placeholder that formats back unchanged
        Object placeholder = ParsableFormatter.DEFAULT.newParser().parse("noSuchFunction(1, \"x\")");
        assertInstanceOf(ParserSession.PlaceholderFunction.class, placeholder);
        assertEquals("noSuchFunction(1, \"x\")", ParsableFormatter.DEFAULT.format(placeholder));
    }

    @Test
    void jsonDataWithExponents() {
        // Numbers with exponents parse as doubles (1e5 gives 100000.0) and a plain 1 as Integer. A
        // null value keeps its key in the map.
        Map<String, Object> data = ParsableFormatter.JSON.newParser().parse("{\"a\": 1e5, \"b\": [1, -2.5E-3], \"c\": \"t\", \"d\": null}");
        assertEquals(100000.0, data.get("a"));
        assertEquals(Arrays.asList(1, -0.0025), data.get("b"));
        assertTrue(data.containsKey("d"));
        // DEFAULT also reads exponents: 1E-3 is 0.001.
        assertEquals(0.001, ParsableFormatter.DEFAULT.newParser().<Object>parse("1E-3"));
        assertEquals(Arrays.asList(0.001, 200.0), ParsableFormatter.JSON.newParser().parse("[1e-3, 2E+2]"));
        Map<String, Object> ordered = new LinkedHashMap<>();
        ordered.put("n", 5L);
        ordered.put("list", Arrays.asList(true, "s"));
        // The LinkedHashMap fixes key order, so output follows insertion. JSON output has no
        // spaces, and Long 5 prints as 5.
        assertEquals("{\"n\":5,\"list\":[true,\"s\"]}", ParsableFormatter.JSON.format(ordered));
        // An expression is not JSON data, so formatting it fails.
        assertThrows(RuntimeException.class, () -> ParsableFormatter.JSON.format(Expressions.thisValue()));
    }

    @Test
    void objectsRoundTripThroughText() {
        Person person = new Person("Ann", 41);
        person.tags = Arrays.asList("x", "y");
        person.scores = Map.of("q", 9L);
        person.codes = new int[] {7, 8};
        // DEFAULT writes the whole object. parseObject rebuilds it by class, and the int array is
        // compared by content because arrays lack value equality.
        String text = ParsableFormatter.DEFAULT.format(person);
        Person read = ParsableFormatter.DEFAULT.newParser().parseObject(text, Person.class);
        assertEquals("Ann", read.name);
        assertEquals(41, read.age);
        assertEquals(person.tags, read.tags);
        assertEquals(person.scores, read.scores);
        assertTrue(Arrays.equals(person.codes, read.codes));
        assertFalse(text.isEmpty());
    }
}
