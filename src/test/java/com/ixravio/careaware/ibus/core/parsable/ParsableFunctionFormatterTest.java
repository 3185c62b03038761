/*
 * Shows how a family of custom functions plugs in. withPrefix gives a namespace, an expression
 * formats itself through that formatter's function(name, args), and a CustomParsableRegistry from
 * newCustomRegistry maps the name back to a constructor. Placeholders made by the same formatter
 * keep the call text but have no behaviour.
 */
package com.ixravio.careaware.ibus.core.parsable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixravio.careaware.ibus.core.expression.Expression;

import org.junit.jupiter.api.Test;

class ParsableFunctionFormatterTest {

    /**
     * The prefix "Lab" yields text like "Lab.add(...)"; a lower-case prefix is refused.
     */
    private static final ParsableFunctionFormatter LAB = ParsableFunctionFormatter.withPrefix("Lab");

    /** Lab.add(a, b): the sum of two numbers. */
    static class Add extends Expression.AbstractExpression<Object, Integer> {
        private final int a;
        private final int b;

        Add(int a, int b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public Integer evaluate(Object object) {
            return a + b;
        }

        @Override
        public String format(ParsableFormatter formatter) {
            // Delegates to the function builder so the text follows whichever formatter is passed
            // in.
            return LAB.function("add", a, b).format(formatter);
        }
    }

    @Test
    void ownFunctionsFormatWithTheirPrefixAndParseThroughTheirRegistry() {
        ParsableRegistry.CustomParsableRegistry registry = LAB.newCustomRegistry();
        // The factory reads arguments in written order, one per next call.
        registry.register("add", parsed -> new Add(parsed.<Integer>next(), parsed.<Integer>next()));
        String text = ParsableFormatter.DEFAULT.format(new Add(1, 2));
        assertEquals("Lab.add(1, 2)", text);
        // GLOBAL supplies the standard "+" and the custom registry supplies Lab.add, so the text
        // resolves to (1 + 2) + 4 = 7.
        Expression<Object, Integer> parsed = ParsableFormatter.DEFAULT.newParser().registry(ParsableRegistry.GLOBAL, registry).parseExpression(text + " + 4");
        assertEquals(7, parsed.evaluate(null));
        assertThrows(IllegalArgumentException.class, () -> ParsableFunctionFormatter.withPrefix("lab"));
        // a lone dot is the chaining symbol, which a registry without the standard functions cannot chain with
        ParserException e = assertThrows(ParserException.class, () -> ParsableFormatter.DEFAULT.newParser().registry(registry).throwFunctionFailures(true).parse(text + " . " + text));
        assertEquals("Unknown function named \".\"", e.getReason());
    }

    @Test
    void placeholdersDoNothingAndFormatBackUnchanged() {
        Expression<Object, Object> placeholder = LAB.newPlaceholderExpression("add", 1, "x");
        // A placeholder expression evaluates to null whatever the input; a placeholder statement
        // runs without effect.
        assertNull(placeholder.evaluate("input"));
        LAB.newPlaceholderStatement("run").execute("input");
        assertEquals("Lab.add(1, \"x\")", ParsableFormatter.DEFAULT.format(placeholder));
    }
}
