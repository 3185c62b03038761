package com.ixravio.careaware.ibus.core.expression;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.parsable.Parsable;
import com.ixravio.careaware.ibus.core.parsable.ParsableFormatter;
import com.ixravio.careaware.ibus.core.sort.BasicSort;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Operator is the combining method for two expressions.
 */
public class Operator implements Parsable {

    /**
     * Master list of available operators
     */
    private static final Map<String, Operator> AVAILABLE_OPERATORS = IBusUtils.emptyMap();

    /**
     * Tests whether one {@link ObjectPath} is equal to another {@link ObjectPath}
     */
    public static final Operator EQUAL = new Operator("==");

    /**
     * Tests whether one {@link ObjectPath} is not equal to another {@link ObjectPath}
     */
    public static final Operator NOT_EQUAL = new Operator("!=");

    /**
     * Tests whether one {@link ObjectPath} is less than to another {@link ObjectPath}. Only works if one value is less
     * than another.
     */
    public static final Operator LESS_THAN = new Operator("<");

    /**
     * Tests whether one {@link ObjectPath} is less than to another {@link ObjectPath} or the are equal. Only works if
     * one value is less than or equal to another.
     */
    public static final Operator LESS_THAN_EQUAL = new Operator("<=");

    /**
     * Tests whether one {@link ObjectPath} is greater than to another {@link ObjectPath}. Only works if one value is
     * greater than another.
     */
    public static final Operator GREATER_THAN = new Operator(">");

    /**
     * Tests whether one {@link ObjectPath} is greater than to another {@link ObjectPath} or the are equal. Only works
     * if one value is greater than or equal to another.
     */
    public static final Operator GREATER_THAN_EQUAL = new Operator(">=");

    /**
     * Tests whether one {@link ObjectPath} value ends or begins with another {@link ObjectPath} value.
     */
    public static final Operator LIKE = new Operator("like");

    /**
     * Tests whether one {@link ObjectPath} value matches to another {@link ObjectPath} regular expression value.
     */
    public static final Operator MATCH = new Operator("match");

    /**
     * Combines two {@link ObjectPath}s by adding them together.
     */
    public static final Operator ADD = new Operator("+");

    /**
     * Combines two {@link ObjectPath}s by subtracting them from each other.
     */
    public static final Operator SUBTRACT = new Operator("-");

    /**
     * Combines two {@link ObjectPath}s by multiplying them together.
     */
    public static final Operator MULTIPLY = new Operator("*");

    /**
     * Combines two {@link ObjectPath}s by dividing the first value with the second value.
     */
    public static final Operator DIVIDE = new Operator("/");

    /**
     * Combines two {@link ObjectPath}s finding the remainder of the first value with the second value.
     */
    public static final Operator REMAINDER = new Operator("%");

    /**
     * This returns a copy, so callers cannot change the registry.
     */
    public static List<Operator> values() {
        return IBusUtils.copyList(AVAILABLE_OPERATORS.values());
    }

    public static Operator getOperator(String operator) {
        // The name is lowercased with the English locale, so "LIKE" and "Like" both find "like";
        // symbols are unaffected. A null name throws, and an unknown name returns null.
        return AVAILABLE_OPERATORS.get(operator.toLowerCase(Locale.ENGLISH));
    }

    public static Operator valueOf(String operator) {
        Operator o = getOperator(operator);
        if (o == null) {
            throw new IllegalArgumentException("Operator \"" + operator + "\" is unknown.");
        }
        return o;
    }

    public static void requireBoolean(Operator operator) {
        // Only relational operators pass: the six comparisons, like and match. Arithmetic
        // operators and null are rejected.
        if (operator == null || !operator.isBoolean()) {
            throw new IllegalArgumentException("Operator \"" + operator + "\" is not a boolean operator.");
        }
    }

    /**
     * The operator value
     */
    private final String operator;

    /**
     * Creates a new instance; addin the operator to the master list.
     *
     * @param operator The element used as the comparison
     */
    private Operator(String operator) {
        this.operator = operator;
        // Every constant registers itself here. This depends on AVAILABLE_OPERATORS being declared
        // above the constants, because static fields are initialized in textual order.
        AVAILABLE_OPERATORS.put(operator, this);
    }

    /**
     * Evaluates using the specified left and right {@link ObjectPath}s.
     *
     * @param left  The value to join on the left side of the operator
     * @param right The value to join on the right side of the operator
     * @return The results of applying the operator to the given left and right values
     */
    public Object evaluate(Object left, Object right) {
        if (isBoolean()) {
            return evaluateBoolean(left, right);
        }
        if (isArithmetic()) {
            return evaluateArithmetic(left, right);
        }
        // None of the constants reach this line, because each one is either boolean or arithmetic
        // and the constructor is private.
        throw new IllegalArgumentException("Operator " + operator + " cannot be evaluated.");
    }


    /**
     * Performs a comparison of the given values.
     *
     * @param left  The left side of the value to compare
     * @param right The right side of the value to compare
     * @return Whether this operator can be applied to the given pair to get a true result. If both values are null, the
     * result is true for equal related, like and match operators.
     */
    public boolean apply(Object left, Object right) {
        requireBoolean(this);
        return evaluateBoolean(left, right);
    }

    /**
     * Indicates that this operator compares two items boolean relationship and will return a simple true or false value.
     *
     * @return Whether or not this is a boolean based operator
     */
    public boolean isBoolean() {
        return isRelational();
    }

    /**
     * Indicates whether this operator performs an arithmetic computation on two operands.
     *
     * @return Whether this is an arithmetic based operator
     */
    public boolean isArithmetic() {
        return equals(ADD)
                || equals(SUBTRACT)
                || equals(MULTIPLY)
                || equals(DIVIDE)
                || equals(REMAINDER);
    }

    /**
     * Checks to make sure this operator is considered one that can make a relational comparison between two {@link
     * ObjectPath}s.
     *
     * @return Whether this is a relational operator
     */
    public boolean isRelational() {
        return isComparable() || equals(LIKE) || equals(MATCH);
    }

    /**
     * Checks to make sure this operator is considered one that can compare two {@link ObjectPath}s.
     *
     * @return Whether this is a comparable operator
     */
    public boolean isComparable() {
        return equals(EQUAL) || equals(NOT_EQUAL)
                || equals(LESS_THAN) || equals(LESS_THAN_EQUAL)
                || equals(GREATER_THAN) || equals(GREATER_THAN_EQUAL);
    }

    /**
     * If this operator is considered to be an equal related operator.
     *
     * @return True if it's an equal operator, false otherwise
     */
    public boolean isEqual() {
        // The <= and >= operators count as "equal" here. This decides both the null-versus-null
        // case and the c == 0 case in compare.
        return equals(EQUAL) || equals(LESS_THAN_EQUAL) || equals(GREATER_THAN_EQUAL);
    }

    /**
     * If this operator is considered to be a less than related operator.
     *
     * @return True if it's an less than or equal operator, false otherwise
     */
    public boolean isLessThan() {
        return equals(LESS_THAN) || equals(LESS_THAN_EQUAL);
    }

    /**
     * If this operator is considered to be a greater than related operator.
     *
     * @return True if it's an greater or equal operator, false otherwise
     */
    public boolean isGreaterThan() {
        return equals(GREATER_THAN) || equals(GREATER_THAN_EQUAL);
    }

    @Override
    public String format(ParsableFormatter formatter) {
        return operator;
    }

    @Override
    public String toString() {
        return operator;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        // Operators are equal when their symbols are equal.
        return IBusUtils.equal(operator, ((Operator) object).operator);
    }

    @Override
    public int hashCode() {
        return IBusUtils.hashCode(operator);
    }

    /**
     * Performs an internal comparison of the given {@link ObjectPath} objects.
     * <p>
     * If both objects being compared are null, the result is true for equal related, like and match operators. If only
     * one of the values is null, the result is true only for the not equal operator.
     * <p>
     * If both objects are {@link Number}s of different types, they will each be converted to a BigDecimal value for
     * comparison. This could result in some rounding from larger Number types, but should good for most cases.
     * <p>
     * If both objects are {@link String}s, then the equals {@link String#equals(Object)} and {@link
     * BasicSort#compare(String, String)} routines are used for comparison.
     * <p>
     * Both objects must also implement {@link Comparable} in order to provide a relational result. If both objects are
     * considered to be equal for the given rule, than the result will always be true.
     *
     * @param left  The left side of the value to compare
     * @param right The right side of the value to compare
     * @return Whether this operator can be applied to the given pair to get a true result
     */
    private boolean evaluateBoolean(Object left, Object right) {
        if (left == null || right == null) {
            // If both sides are null, ==, <=, >=, like and match are true, and !=, < and > are
            // false. If only one side is null, only != is true. For example, null <= null is true
            // and null < 5 is false.
            return left == right ? isEqual() || equals(LIKE) || equals(MATCH) : equals(NOT_EQUAL);
        }

        // Convert to big decimal for the comparison
        if (left instanceof Number && right instanceof Number && left.getClass() != right.getClass()) {
            left = toBigDecimal(left);
            right = toBigDecimal(right);
        }

        if (equals(EQUAL)) {
            return areEqual(left, right);
        }
        if (equals(NOT_EQUAL)) {
            return !areEqual(left, right);
        }
        if (equals(LIKE)) {
            // Both sides are matched by their toString text, so numbers are matched on their
            // printed form.
            return isLike(left.toString(), right.toString());
        }
        if (equals(MATCH)) {
            // The right side is the regular expression, and it must match the whole left text. An
            // invalid regex throws PatternSyntaxException.
            return Pattern.matches(right.toString(), left.toString());
        }

        // We already know we aren't equals, but quickly check for it to support non-comparable objects
        if ((equals(LESS_THAN_EQUAL) || equals(GREATER_THAN_EQUAL)) && left.equals(right)) {
            return true;
        }
        // At this point <, <=, > and >= need both sides to be Comparable, and fail otherwise.
        return left instanceof Comparable && right instanceof Comparable && compare(left, right);
    }

    /**
     * Checks two non-null values for equality; big decimals are compared by value regardless of their scale.
     *
     * @param left  The left side of the value to compare
     * @param right The right side of the value to compare
     * @return True if both values are equal
     */
    private static boolean areEqual(Object left, Object right) {
        if (left instanceof BigDecimal && right instanceof BigDecimal) {
            // compareTo ignores scale. Integer 2 converts to BigDecimal 2, and Double 2.0 converts
            // to 2.0 with scale 1; equals() would call these different, but compareTo returns 0.
            return ((BigDecimal) left).compareTo((BigDecimal) right) == 0;
        }
        return left.equals(right);
    }

    /**
     * Checks to see if the input matches the given "like" pattern.
     * <p>
     * A leading and/or trailing '*' will trigger that position to be placed on the input value, to trap for a match
     * anywhere or atthe beginning/end in the input. A '*' in the middle of the pattern will trigger a verification to
     * make sure the incoming String starts and ends with the specific pieces of the pattern.
     *
     * @param input   The value to check
     * @param pattern The pattern to match against
     * @return True if the input matches the pattern
     */
    private static boolean isLike(String input, String pattern) {
        String s = pattern;
        // A trailing '*' means a prefix match: "ab*" requires the input to start with "ab".
        boolean startsWith = (s.length() > 0 && s.charAt(s.length() - 1) == '*');
        if (startsWith) {
            s = s.substring(0, s.length() - 1);
        }
        // A leading '*' means a suffix match: "*ab" requires the input to end with "ab".
        boolean endsWith = (s.length() > 0 && s.charAt(0) == '*');
        if (endsWith) {
            s = s.substring(1);
        }
        // "**" is rejected. A single "*" is not, because only the trailing star is stripped from
        // it, and it then matches any input.
        if (startsWith && endsWith && s.length() == 0) {
            throw new IllegalArgumentException("Pattern \"" + pattern + "\" is not valid");
        }

        if (s.indexOf('*') != -1) {
            // An inner star allows exactly one split point with no outer stars. "a*b" becomes
            // prefix "a" and suffix "b". "a*b*c" and "*a*b" throw. The prefix and suffix may
            // overlap, so "a*a" matches "a".
            String[] split = s.split("\\*");
            if (startsWith || endsWith || split.length != 2) {
                throw new IllegalArgumentException("Pattern \"" + pattern + "\" is not valid");
            }

            // Simple start and end pattern
            return input.startsWith(split[0]) && input.endsWith(split[1]);
        }
        // No overlapping star pattern
        if (startsWith && endsWith) {
            // "*ab*" matches any input that contains "ab".
            return input.contains(s);
        }
        if (startsWith) {
            // An empty remainder here comes only from the pattern "*".
            return s.length() == 0 || input.startsWith(s);
        }
        if (endsWith) {
            return input.endsWith(s);
        }

        // Simple pattern checks for any * chars aren't found
        return input.equals(pattern);
    }

    /**
     * Verifies that the given objects support comparison and compares them. Treats String different from any other
     * {@link Comparable}.
     *
     * @param left  The left side of the value to compare
     * @param right The right side of the value to compare
     * @return True if it is of the proper type and matches the isLessThan and isGreaterThan results, false otherwise
     */
    @SuppressWarnings("unchecked")
    private boolean compare(Object left, Object right) {
        if (left instanceof Comparable && right instanceof Comparable) {
            int c;
            // Sort is good for String values
            if (left instanceof String && right instanceof String) {
                // Two Strings are compared with BasicSort, not String.compareTo.
                c = BasicSort.compare((String) left, (String) right);
            } else {
                try {
                    // Raw compareTo across unrelated types, such as Integer and String, can throw
                    // ClassCastException. That is caught and reported as a failed comparison.
                    c = ((Comparable) left).compareTo(right);
                } catch (ClassCastException e) {
                    return false;
                }
            }
            // EQUAL and NOT_EQUAL never reach this line. For the four ordering operators, the sign
            // of c is checked against the operator's direction.
            return (isLessThan() && c < 0) || (isEqual() && c == 0) || (isGreaterThan() && c > 0);
        }
        return false;
    }

    /**
     * As long as one of the {@link ObjectPath}s are not null, a value will be computed; a null value is treated as
     * zero. If both values are null, a null value will be returned because we cannot determine the type of value.
     *
     * @param left  The value to join on the left side of the operator
     * @param right The value to join on the right side of the operator
     * @return The results of applying the operator to the given left and right values
     */
    private Number evaluateArithmetic(Object left, Object right) {
        // With both sides null there is no type to build a result from. With only one side null,
        // that side counts as zero: null + 5 gives 5.
        if (left == null && right == null) {
            return null;
        }

        BigDecimal leftDecimal = toBigDecimal(left);
        BigDecimal rightDecimal = toBigDecimal(right);

        BigDecimal result;
        if (equals(ADD)) {
            result = leftDecimal.add(rightDecimal);
        } else if (equals(SUBTRACT)) {
            result = leftDecimal.subtract(rightDecimal);
        } else if (equals(MULTIPLY)) {
            result = leftDecimal.multiply(rightDecimal);
        } else if (equals(DIVIDE)) {
            // DECIMAL128 keeps 34 significant digits, which lets non-terminating quotients such as
            // 1/3 complete. A zero divisor still throws ArithmeticException.
            result = leftDecimal.divide(rightDecimal, MathContext.DECIMAL128);
        } else if (equals(REMAINDER)) {
            result = leftDecimal.remainder(rightDecimal, MathContext.DECIMAL128);
        } else {
            return null;
        }
        // The exact BigDecimal result is narrowed to match the operand types.
        return determineResultType(left, right, result);
    }

    /**
     * Converts the given object into a big decimal. Anything that is null is converted to {@link BigDecimal#ZERO},
     * short, int, and long use {@link BigDecimal#valueOf(long)} while doubles use {@link BigDecimal#valueOf(double)}.
     * In almost all other cases, a big decimal will be made from the string value of the number.
     *
     * @param object The number to convert
     * @return A big decimal for the given number
     */
    private static BigDecimal toBigDecimal(Object object) {
        if (object == null) {
            return BigDecimal.ZERO;
        }
        if (object instanceof Short || object instanceof Integer || object instanceof Long) {
            // Short, Integer and Long become exact longs with scale 0.
            return BigDecimal.valueOf(((Number) object).longValue());
        }
        if (object instanceof Double) {
            // valueOf(double) goes through Double.toString, so 0.1 becomes 0.1 and not its full
            // binary expansion.
            return BigDecimal.valueOf((Double) object);
        }
        // Everything else is parsed from its text. A value that does not parse as a number, such
        // as "abc", throws NumberFormatException.
        return new BigDecimal(object.toString());
    }

    /**
     * Finds the best choice for converting the {@code result} number to the proper type given the provided {@code
     * left} and {@code right} objects.
     *
     * @param result The number to convert
     * @param left   The left object that was in the arithmetic
     * @param right  The right object that was in the arithmetic
     * @return The number as the type best found
     */
    private static Number determineResultType(Object left, Object right, Number result) {
        // Precedence is BigDecimal, kept exact, then Double, Float, BigInteger and Long, and anything
        // else falls to int. Two Integers therefore truncate: 7 divided by 2 gives 3.
        if (left instanceof BigDecimal || right instanceof BigDecimal) {
            return result;
        }
        if (left instanceof Double || right instanceof Double) {
            return result.doubleValue();
        }
        if (left instanceof Float || right instanceof Float) {
            return result.floatValue();
        }
        if (left instanceof BigInteger || right instanceof BigInteger) {
            return ((BigDecimal) result).toBigInteger();
        }
        if (left instanceof Long || right instanceof Long) {
            return result.longValue();
        }
        return result.intValue();
    }
}
