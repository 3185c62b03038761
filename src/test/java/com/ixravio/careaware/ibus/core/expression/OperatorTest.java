/*
 * Exercises Operator lookup and evaluation. Symbols resolve to shared constants, comparisons
 * return booleans through apply, and arithmetic through evaluate returns a value of the widest
 * operand type. No state is shared, so each assertion stands alone.
 */
package com.ixravio.careaware.ibus.core.expression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.junit.jupiter.api.Test;

class OperatorTest {

    @Test
    void operatorsAreFoundByTheirSymbolAndApplied() {
        assertSame(Operator.LESS_THAN_EQUAL, Operator.valueOf("<="));
        // valueOf and getOperator differ on unknown symbols: getOperator answers null for "<>",
        // while valueOf throws for "=".
        assertSame(Operator.LIKE, Operator.getOperator("LIKE"));
        assertNull(Operator.getOperator("<>"));
        assertThrows(IllegalArgumentException.class, () -> Operator.valueOf("="));
        // An Integer and a Long still compare, so apply does not need equal boxed types.
        assertTrue(Operator.LESS_THAN_EQUAL.apply(2, 2L));
        // LIKE treats * as a wildcard, so "Jo*" matches "Johnny".
        assertTrue(Operator.LIKE.apply("Johnny", "Jo*"));
        assertFalse(Operator.GREATER_THAN.apply("a", "b"));
        // Checks that values() holds no duplicate operator.
        assertEquals(Operator.values().size(), Operator.values().stream().distinct().count());
    }

    @Test
    void arithmeticIsNarrowedToTheWidestOperandType() {
        // Integer plus Integer stays Integer 7, while adding a Long widens to Long 7L.
        // assertEquals tells 7 from 7L because the boxed types differ.
        assertEquals(7, Operator.ADD.evaluate(3, 4));
        assertEquals(7L, Operator.ADD.evaluate(3, 4L));
        assertEquals(2.5, Operator.DIVIDE.evaluate(5.0, 2));
        assertEquals(1, Operator.REMAINDER.evaluate(7, 3));
        assertEquals(new BigDecimal("0.3"), Operator.ADD.evaluate(new BigDecimal("0.1"), new BigDecimal("0.2")));
        assertEquals(new BigInteger("10000000000"), Operator.MULTIPLY.evaluate(BigInteger.valueOf(100000), 100000));
        // EQUAL on two nulls evaluates to TRUE rather than throwing.
        assertEquals(Boolean.TRUE, Operator.EQUAL.evaluate(null, null));
        // ADD is arithmetic, so apply, the boolean entry point, refuses it.
        assertThrows(IllegalArgumentException.class, () -> Operator.ADD.apply(1, 2));
    }
}
