/*
 * Turns a JSON-like text into Java values: numbers, strings, booleans, characters, collections,
 * arrays, maps, objects of the project's own classes, and expression functions built from
 * operators. StringParser reads the input one character at a time. It collects words and quoted
 * literals, and pushes a new ParsedStack level at each "(", "[" or "{" and pops it at the matching
 * closer. Each level owns a ValueResolver that gathers the level's items in order. On close, the
 * resolver folds ".", "!", infix operators and "when" forms into ParsedFunction objects by
 * precedence and creates them. The level then builds its function, collection, array, map or
 * object and adds it to the parent level. ClassDefinition keeps a static cache of reflected fields
 * and constructors that map levels use to fill objects.
 */
package com.ixravio.careaware.ibus.core.parsable;

import com.ixravio.careaware.ibus.core.ContextMap;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.TypedKey;
import com.ixravio.careaware.ibus.core.expression.Expression;
import com.ixravio.careaware.ibus.core.expression.Operator;
import com.ixravio.careaware.ibus.core.expression.VariableSection;
import com.ixravio.careaware.ibus.core.parsable.ParsableRegistry.ParsedSymbol;
import com.ixravio.careaware.ibus.core.parsable.ParsableRegistry.ParsedWord;
import com.ixravio.careaware.ibus.core.parsable.ParserSession.ParsedFunction;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Package-private holder for the number check and the nested parser types; nothing here is
 * instantiated directly.
 */
class ParseInternal {
    private static final I18N I18N = I18NFactory.createI18N(ParseInternal.class);
    /**
     * Words that may come directly before "[" as a type prefix; startArray removes them from the
     * parent level whether or not they change the collection type.
     */
    private static final Set<String> ARRAY_TYPES = IBusUtils.asSet(new String[]{"List", "Set", "Array"});
    /**
     * Words that may come directly before "{" as a type prefix, removed by startMap in the same
     * way.
     */
    private static final Set<String> MAP_TYPES = IBusUtils.asSet(new String[]{"ContextMap", "JavaMap"});

    /**
     * @return true if this is a valid number
     */
    static boolean isNumber(String original) {
        int i = 0;
        // A leading minus is skipped only when more characters follow, so "-" alone reaches the
        // loop, counts as an inner sign seen before any exponent, and fails.
        if (original.length() > 1 && original.charAt(0) == '-') {
            i = 1;
        }

        int digits = 0;
        int decimal = 0;
        int exponent = 0;
        int sign = 0;
        final int last = original.length() - 1;
        // Rules enforced here: at most one '.', and it must come before any 'E'. At most one 'E',
        // never as the last character, in either case. An inner '-' or '+' may appear once, only after the 'E'. A type
        // letter (B S I L F D) may appear only in the last position. At least one digit is
        // required. "-12L" and "1.5E-3" pass; "L" alone fails.
        for (; i <= last; i++) {
            char ch = original.charAt(i);
            if (isDigit(ch)) {
                digits++;
            } else if (ch == '.') {
                if (++decimal != 1 || exponent != 0) {
                    return false;
                }
            } else if (isExponentLetter(ch)) {
                if (++exponent != 1 || i >= last) {
                    return false;
                }
            } else if (ch == '-' || ch == '+') {
                // The sign check needs exponent == 1, so a sign is accepted only after the
                // exponent letter; "1-2" fails here while "1e-2" passes.
                if (++sign != 1 || exponent != 1) {
                    return false;
                }
            } else if (i != last || !isNumberPostfix(ch)) {
                return false;
            }
        }
        // A string made only of signs, dots or a type letter, such as "." or "-E", has no digits
        // and is rejected; "1." has one digit and passes.
        return digits > 0;
    }

    private static boolean isDigit(char ch) {
        return ch >= '0' && ch <= '9';
    }

    private static boolean isExponentLetter(char ch) {
        return ch == 'E' || ch == 'e';
    }

    private static boolean isNumberPostfix(char ch) {
        return ch == 'B' || ch == 'S' || ch == 'I' || ch == 'L' || ch == 'F' || ch == 'D';
    }

    /**
     * Parses json-like strings
     */
    static class StringParser {
        /**
         * Read by ValueResolver and by map and array levels for the session's flags and error
         * handling.
         */
        final ParserSession session;
        private final String string;
        /**
         * Position of the next unread character in string; next() advances it and the look-ahead
         * helpers bump it when they consume a second character.
         */
        private int index;

        /**
         * True between an opening and closing double quote; while set, every character goes into
         * the buffer instead of being tokenized.
         */
        private boolean stringLiteral;
        /**
         * Buffer for the word or string literal being read; ValueResolver.addObject requires it to
         * be empty, so every token path flushes it first with endWord.
         */
        private final StringBuilder b = new StringBuilder();

        /**
         * Innermost open level; start methods replace it with a child whose parent is the old
         * level, and end methods restore the parent.
         */
        private ParsedStack stack = new ParsedRootStack(this);

        StringParser(ParserSession session, String string) {
            this.session = session;
            this.string = string;
        }

        /**
         * Must run before parse(): the cast only holds while the root level is current, and the
         * root passes this class as the type of a top-level "[" or "{" and as the final conversion
         * target.
         */
        StringParser useClass(Class<?> klass) {
            ((ParsedRootStack) stack).objectType = klass;
            return this;
        }

        /**
         * Drives the whole parse in one pass; calling it twice on the same instance reuses the
         * consumed index and returns no new result.
         */
        Object parse() {
            try {
                // Set by a backslash inside a literal; the next character is then taken as is, so
                // "a\"b" yields a"b and "\n" yields the letter n, not a newline.
                boolean escape = false;
                while (hasNext()) {
                    char ch = next();
                    if (stringLiteral) {
                        if (escape) {
                            append(ch);
                            escape = false;
                        } else if (ch == '\\') {
                            escape = true;
                        } else if (ch == '"') {
                            endStringLiteral();
                        } else {
                            append(ch);
                        }
                    } else if (Character.isWhitespace(ch)) {
                        endWord();
                    } else if (ch == '"') {
                        // The literal's text builds up in the same buffer as words, so any pending
                        // word is flushed before the quote.
                        endWord();
                        stringLiteral = true;
                    } else if (ch == '\'') {
                        endWord();
                        // Reads exactly two more characters: the character itself and the closing
                        // quote.
                        addCharacter();
                    } else if (ch == ',') {
                        endWord();
                        stack.addComma();
                    } else if (ch == ':') {
                        endWord();
                        stack.addColon();
                    } else if (ch == '(') {
                        endWord();
                        startFunction();
                    } else if (ch == ')') {
                        endWord();
                        endFunction();
                    } else if (ch == '[') {
                        endWord();
                        startArray();
                    } else if (ch == ']') {
                        endWord();
                        endArray();
                    } else if (ch == '{') {
                        endWord();
                        startMap();
                    } else if (ch == '}') {
                        endWord();
                        endMap();
                    } else if (ch == '!') {
                        endWord();
                        // May combine with a following "=" into a not-equal operator.
                        addNot();
                    } else if (ch == '=' || ch == '<' || ch == '>') {
                        endWord();
                        addCompare(ch);
                    } else if ((ch == '-' || ch == '+') && isExponentLetter(previous())
                            && isNumber(b.substring(0, b.length() - 1))) {
                        // The sign of a number's exponent, as in "1e-3" or "2E+2", stays in the word.
                        append(ch);
                    } else if (ch == '+' || ch == '*' || ch == '/' || ch == '%') {
                        endWord();
                        addArithmetic(ch);
                    } else if (ch == '-') {
                        endWord();
                        append(ch);
                    } else {
                        append(ch);
                    }
                }
                // An unclosed double quote reaches the end of input still inside the literal.
                if (stringLiteral) {
                    throw fail("Unexpected ending");
                }
                // Flushes a word that runs up to the end of the input, such as the "5" in "x = 5".
                endWord();

                // Any other current level means a "(", "[" or "{" was never closed, as in "[1, 2".
                if (stack instanceof ParsedRootStack) {
                    // Add all the elements to the root resolver and see what we get
                    List<Object> result = stack.resolver.resolveAndCreate();

                    // Empty or whitespace-only input has no items and parses to null.
                    if (result.isEmpty()) {
                        return null;
                    } else {
                        // Leftover symbols, bare words or uncreated functions are reported before
                        // the count check, so their message names the bad item.
                        for (Object object : result) {
                            verifyObject(object);
                        }
                        // Two values at the top level, such as "1 2", are rejected.
                        if (result.size() > 1) {
                            throw fail("Too many elements");
                        }
                        // The root's useClass type, or none, in which case the value is returned
                        // unchanged.
                        return convert(result.get(0), ((ParsedRootStack) stack).objectType);
                    }
                } else {
                    throw fail("Unexpected ending");
                }
            } catch (ParserException e) {
                throw e;
            } catch (RuntimeException e) {
                throw fail(e, "Unable to parse string");
            }
        }

        /**
         * Copies the items into a fresh resolver and folds operators, but leaves nested functions
         * uncreated; used for parentheses with an empty name and for operators, "!", "when" and
         * "const".
         */
        ParsedFunction newFunction(String name, List<Object> params) {
            final ValueResolver resolver = new ValueResolver(this);
            for (Object param : params) {
                resolver.addObject(param);
            }
            return new ParsedFunction(this, name, resolver.resolve());
        }

        /**
         * Rejects items that should have been consumed by resolution: symbols, bare words and
         * functions not yet created.
         */
        void verifyObject(Object object) {
            if (object instanceof ParsedSymbol || object instanceof ParsedWord || object instanceof ParsedFunction) {
                throw fail("Unexpected \"{0}\"", object);
            }
        }

        void verify(boolean expected, Object object) {
            if (!expected) {
                throw fail("Unexpected \"{0}\"", object);
            }
        }

        /**
         * Returns rather than throws so callers can write "throw fail(...)"; arguments are filled
         * into the reason with MessageFormat.
         */
        ParserException fail(String reason, Object... arguments) {
            return new ParserException(string, MessageFormat.format(reason, arguments));
        }

        /**
         * An existing ParserException is returned as is, so the innermost, most specific message
         * survives the outer wraps.
         */
        ParserException fail(Exception cause, String reason, Object... arguments) {
            if (cause instanceof ParserException) {
                return (ParserException) cause;
            }
            ParserException e = fail(reason, arguments);
            e.initCause(cause);
            return e;
        }

        private boolean hasNext() {
            return index < string.length();
        }

        private char next() {
            return string.charAt(index++);
        }

        /**
         * Callers check hasNext() first; peek does not advance.
         */
        private char peek() {
            return string.charAt(index);
        }

        /**
         * Looks at the word buffer, not the input; an empty buffer gives a space so the exponent
         * test fails without calling substring on an empty buffer.
         */
        private char previous() {
            return b.length() == 0 ? ' ' : b.charAt(b.length() - 1);
        }

        private void append(char ch) {
            b.append(ch);
        }

        private void endStringLiteral() {
            String s = consumeString();
            // Literal text is added directly and never goes through addWord, so "null" or "true"
            // in quotes stays a string; an empty literal adds an empty string.
            stack.resolver.addObject(s);
            stringLiteral = false;
        }

        private String consumeString() {
            String s = b.toString();
            b.setLength(0);
            return s;
        }

        private void addCharacter() {
            char character = next();
            char end = next();
            // "'ab'" fails here because the character after 'a' is not a quote.
            if (end != '\'') {
                throw fail("Invalid character sequence: \"{0}\"", end);
            }

            // The session decides between a Character and a one-character String.
            if (session.isPreserveCharacterTypes()) {
                stack.resolver.addObject(character);
            } else {
                stack.resolver.addObject(String.valueOf(character));
            }
        }

        /**
         * A "(" always opens a function level; a preceding name is attached later by
         * assignFunctionNames, and plain grouping such as "(a + b)" stays a function with an empty
         * name.
         */
        private void startFunction() {
            ParsedStack child = new ParsedFunctionStack(this);
            child.parent = stack;
            stack = child;
        }

        private void endFunction() {
            // Fails when ")" closes a "[" or "{" level, or when no "(" is open.
            verify(stack instanceof ParsedFunctionStack, stack.getClass());
            // The level's raw items become the function's parameters and are resolved inside
            // newFunction.
            ParsedFunction function = newFunction("", stack.resolver.list);

            stack = stack.parent;
            stack.resolver.addObject(function);
        }

        private void startArray() {
            // A known type comes from the parent, such as a field's generic type or the root
            // class; the prefix word is still on the parent's list at this point.
            Type type = stack.getChildType();

            boolean needDefault = type == null;
            if (needDefault) {
                type = List.class;
            }
            String word = stack.resolver.consumePrefix(ARRAY_TYPES);
            // A prefix only changes the type when the parent knew none and the session preserves
            // array types; "Set[1, 2]" then gives a Set, while "Array" and "List" give a List.
            if (word != null && needDefault && session.isPreserveArrayTypes()) {
                type = "Set".equals(word) ? Set.class : List.class;
            }

            // The array level rejects a type that is neither a Class nor a ParameterizedType.
            ParsedStack child = new ParsedArrayStack(this, type);
            child.parent = stack;
            stack = child;
        }

        private void endArray() {
            verify(stack instanceof ParsedArrayStack, stack.getClass());
            // complete() converts the items and builds the collection or array before the level is
            // popped.
            Object array = ((ParsedArrayStack) stack).complete();

            stack = stack.parent;
            stack.resolver.addObject(array);
        }

        private void startMap() {
            Type type = stack.getChildType();

            boolean needDefault = type == null;
            if (needDefault) {
                // With no known type, the session's default map type picks ContextMap or a plain
                // Map.
                type = session.getDefaultMapType() == ParsableFormatter.MapType.CONTEXT_MAP ? ContextMap.class
                        : Map.class;
            }
            String word = stack.resolver.consumePrefix(MAP_TYPES);
            // "ContextMap{...}" forces a ContextMap and "JavaMap{...}" a plain Map, but only with
            // no known type and with map types preserved.
            if (word != null && needDefault && session.isPreserveMapTypes()) {
                type = "ContextMap".equals(word) ? ContextMap.class : Map.class;
            }

            ParsedStack child = new ParsedMapStack(this, type);
            child.parent = stack;
            stack = child;
        }

        private void endMap() {
            verify(stack instanceof ParsedMapStack, stack.getClass());
            Object map = ((ParsedMapStack) stack).complete();

            stack = stack.parent;
            stack.resolver.addObject(map);
        }

        private void addNot() {
            // "!=" is consumed as one token by skipping the "=" here.
            if (hasNext() && peek() == '=') {
                stack.resolver.addObject(Operator.NOT_EQUAL);
                index++;
            } else {
                stack.resolver.addObject(ParsedSymbol.NOT);
            }
        }

        /**
         * Takes at most one following "=", "<" or ">", so "<=" becomes a two-character name; a
         * pair with no matching operator fails.
         */
        private void addCompare(char ch) {
            String name = String.valueOf(ch);

            if (hasNext()) {
                char next = peek();
                if (next == '=' || next == '<' || next == '>') {
                    index++;
                    name += next;
                }
            }

            Operator operator = Operator.getOperator(name);
            verify(operator != null, name);
            stack.resolver.addObject(operator);
        }

        /**
         * Each of "+", "*", "/" and "%" is looked up alone, with no look-ahead.
         */
        private void addArithmetic(char ch) {
            String name = String.valueOf(ch);
            Operator operator = Operator.getOperator(name);
            verify(operator != null, name);
            stack.resolver.addObject(operator);
        }

        private void endWord() {
            if (b.length() > 0) {
                addWord(consumeString());
            }
        }

        /**
         * Checks run in a fixed order: keywords (any case, so "NULL" and "True" work), operators,
         * registry values, a leading dot, variables, subtraction, numbers, and finally a plain
         * word.
         */
        private void addWord(String word) {
            if (word.equalsIgnoreCase("null")) {
                stack.resolver.addObject(null);
                return;
            }
            if (word.equalsIgnoreCase("true")) {
                stack.resolver.addObject(true);
                return;
            }
            if (word.equalsIgnoreCase("false")) {
                stack.resolver.addObject(false);
                return;
            }

            Operator operator = Operator.getOperator(word);
            if (operator != null) {
                stack.resolver.addObject(operator);
                return;
            }

            Object predefined = session.getRegistry().getPredefined(word);
            if (predefined != null) {
                stack.resolver.addObject(predefined);
                return;
            }

            // The dot test runs before the number test, so ".5" becomes a dot symbol followed by
            // the integer 5, not the double 0.5.
            if (word.length() > 0 && word.charAt(0) == '.') {
                stack.resolver.addObject(ParsedSymbol.DOT);
                if (word.length() > 1) {
                    // Recursion handles the text after the dot, so ".name" becomes a dot followed
                    // by whatever "name" resolves to.
                    addWord(word.substring(1));
                }
                return;
            }

            if (addVariable(word)) {
                return;
            }

            if (addSubtraction(word)) {
                return;
            }

            if (isNumber(word)) {
                stack.resolver.addObject(parseNumber(word));
                return;
            }

            stack.resolver.addObject(new ParsedWord(word));
        }

        /**
         * A "$" word becomes a variable expression; "$user.name" becomes the expression for
         * "user", a dot symbol, and the word "name".
         */
        private boolean addVariable(String word) {
            if (word.length() != 0 && word.charAt(0) == '$') {
                int dot = word.indexOf('.');
                if (dot < 0) {
                    stack.resolver.addObject(VariableSection.Advanced.getExpression(word.substring(1)));
                    return true;
                }
                stack.resolver.addObject(VariableSection.Advanced.getExpression(word.substring(1, dot)));
                stack.resolver.addObject(ParsedSymbol.DOT);
                if (word.length() > dot + 1) {
                    // Only the first dot is split here; the rest goes back through addWord, where
                    // a remaining dot inside the text keeps it one word.
                    addWord(word.substring(dot + 1));
                }
                return true;
            }
            return false;
        }

        private boolean addSubtraction(String word) {
            // A word like "-2" counts as subtraction only when the previous item is an operand;
            // after an operator, a symbol or at the start it stays a negative number, so "a * -2"
            // keeps -2.
            if (word.length() > 1 && word.charAt(0) == '-' && !stack.resolver.list.isEmpty()) {
                Object before = stack.resolver.list.get(stack.resolver.list.size() - 1);
                boolean validOperand = !(before instanceof ParsedSymbol) && !(before instanceof Operator);

                if (validOperand) {
                    stack.resolver.addObject(Operator.SUBTRACT);
                    // "3-2" yields 3, a subtract operator and 2, because the word "-2" follows the
                    // operand 3.
                    addWord(word.substring(1, word.length()));
                    return true;
                }
            }
            return false;
        }

        private Number parseNumber(String word) {
            try {
                String value = word;
                char postfix = value.charAt(value.length() - 1);
                // The type letter is always stripped, but it picks the number type only when the
                // session preserves number types; otherwise "12L" becomes Integer 12 by the rules
                // below.
                if (isNumberPostfix(postfix)) {
                    value = value.substring(0, value.length() - 1);
                    if (session.isPreserveNumberTypes()) {
                        if (postfix == 'B') {
                            return Byte.valueOf(value);
                        } else if (postfix == 'S') {
                            return Short.valueOf(value);
                        } else if (postfix == 'I') {
                            return Integer.valueOf(value);
                        } else if (postfix == 'L') {
                            return Long.valueOf(value);
                        } else if (postfix == 'F') {
                            return Float.valueOf(value);
                        } else {
                            // Reached for 'D', the only letter left.
                            return Double.valueOf(value);
                        }
                    }
                }

                // Any decimal point or exponent gives a Double, as "1.5" or "1e3" does.
                if (value.indexOf('.') > -1 || value.indexOf('E') > -1 || value.indexOf('e') > -1) {
                    return Double.valueOf(value);
                }

                long number = Long.parseLong(value);
                // Whole numbers narrow to Integer when they fit; "3000000000" stays a Long.
                if (number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE) {
                    return (int) number;
                } else {
                    return number;
                }
            } catch (RuntimeException e) {
                // Values out of range, such as "300B" with number types preserved or a 20-digit
                // integer, throw inside valueOf or parseLong and are reported here.
                throw fail(e, "Unexpected number format for {0}", word);
            }
        }

        @SuppressWarnings("unchecked")
        private Object convert(Object value, Class<?> expected) {
            // Commas pass through so array completion can convert every item and still check the
            // separators; primitive expected types fail isAssignableFrom and go to the branches
            // below.
            if (value == null || value == ParsedSymbol.COMMA || (expected == null)
                    || expected.isAssignableFrom(value.getClass())) {
                return value;
            }
            if (value instanceof Boolean) {
                if (expected == Boolean.class || expected == boolean.class) {
                    return value;
                }
            } else if (value instanceof Number) {
                // Conversions use the Number methods, so they can truncate or wrap: 3.9 to int
                // gives 3, and 300 to byte gives 44.
                Number number = (Number) value;
                if (expected == Long.class || expected == long.class) {
                    return number.longValue();
                }
                if (expected == Integer.class || expected == int.class) {
                    return number.intValue();
                }
                if (expected == Short.class || expected == short.class) {
                    return number.shortValue();
                }
                if (expected == Byte.class || expected == byte.class) {
                    return number.byteValue();
                }
                if (expected == Double.class || expected == double.class) {
                    return number.doubleValue();
                }
                if (expected == Float.class || expected == float.class) {
                    return number.floatValue();
                }
            } else if (value instanceof Character) {
                if (expected == Character.class || expected == char.class) {
                    return value;
                }
            } else if (ClassDefinition.isEnum(expected)) {
                try {
                    return Enum.valueOf((Class<Enum>) expected, value.toString());
                } catch (IllegalArgumentException e) {
                    try {
                        // An unmatched name falls back to a constant named UNKNOWN when the enum
                        // has one.
                        return Enum.valueOf((Class<Enum>) expected, "UNKNOWN");
                    } catch (IllegalArgumentException e2) {
                        throw fail(e, "Missing enum {0}.{1}", expected.getName(), value.toString());
                    }
                }
            }
            String toString = value.toString();
            // Long values are replaced by their class name in the message.
            throw fail("Unable to convert {0} to {1}.", toString.length() < 100 ? toString : value.getClass().getName(),
                    expected.getName());
        }

        @SuppressWarnings("unchecked")
        <T, R> Expression<T, R> asExpression(Object object) {
            if (object == null || object instanceof Expression) {
                return (Expression<T, R>) object;
            } else {
                verify(!(object instanceof ParsedSymbol) && !(object instanceof ParsedWord)
                        && !(object instanceof ParsedFunction) && !(object instanceof Parsable), object);
                return (Expression<T, R>) newFunction("const", Collections.singletonList(object)).createFunction();
            }
        }
    }

    /**
     * Caches information needed at each level of parsing
     */
    static abstract class ParsedStack {
        /**
         * Restored as the current level when this level closes.
         */
        private ParsedStack parent;
        protected final StringParser parser;
        protected final ValueResolver resolver;

        protected ParsedStack(StringParser parser) {
            this.parser = parser;
            this.resolver = new ValueResolver(parser);
        }

        /**
         * Null tells the child level to choose its default type.
         */
        protected Type getChildType() {
            return null;
        }

        protected void addComma() {
            resolver.addObject(ParsedSymbol.COMMA);
        }

        /**
         * Only map levels accept a colon.
         */
        protected void addColon() {
            throw parser.fail("Unexpected \":\"");
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + " " + resolver.list;
        }
    }

    static class ParsedRootStack extends ParsedStack {
        /**
         * Set by useClass; null means no conversion at the end and a default type for a top-level
         * bracket.
         */
        private Class<?> objectType;

        protected ParsedRootStack(StringParser parser) {
            super(parser);
        }

        @Override
        protected Type getChildType() {
            return objectType;
        }
    }

    static class ParsedArrayStack extends ParsedStack {
        private Class<?> rawType;
        private Type childType;

        /**
         * A raw class such as int[] gives no element type; List<Integer> gives List as raw type
         * and Integer for its elements.
         */
        protected ParsedArrayStack(StringParser parser, Type type) {
            super(parser);

            if (type instanceof Class) {
                rawType = (Class<?>) type;
            } else if (type instanceof ParameterizedType) {
                ParameterizedType genType = (ParameterizedType) type;
                rawType = (Class<?>) genType.getRawType();
                childType = genType.getActualTypeArguments()[0];
            }
            // Other Type kinds, such as wildcards or generic arrays, leave rawType null and fail
            // here.
            parser.verify(rawType != null, type);
        }

        @Override
        protected Type getChildType() {
            return childType;
        }

        @Override
        protected void addComma() {
            resolver.addObject(ParsedSymbol.COMMA);
        }

        /**
         * Items must alternate value, comma, value, so even indices hold elements and odd ones
         * commas; "[1, 2]" resolves to three items, "[]" to none.
         */
        private Object complete() {
            List<Object> copy = resolver.resolveAndCreate();
            // Estimates the element count from the item count: 3 items give capacity 2.
            int size = (copy.size() / 2) + 1;

            Collection<Object> collection = rawType == Set.class ? new LinkedHashSet<>(size) : new ArrayList<>(size);
            for (int i = 0; i < copy.size(); i++) {
                Object element = copy.get(i);
                if (childType instanceof Class) {
                    // Commas pass through convert unchanged, so the separator check below still
                    // sees them.
                    element = parser.convert(element, (Class<?>) childType);
                }

                if (i % 2 == 0) {
                    parser.verifyObject(element);
                    collection.add(element);
                } else {
                    // A missing comma, as in "[1 2]", or a trailing one, as in "[1,]", fails here.
                    parser.verify(element == ParsedSymbol.COMMA && i != copy.size() - 1, element);
                }
            }

            // Now create the collection
            size = collection.size();
            // Arrays are filled from the ArrayList built above; the List cast holds because an
            // array type is never Set.
            if (rawType.isArray()) {
                List<?> list = (List<?>) collection;
                Object array = Array.newInstance(rawType.getComponentType(), collection.size());

                if (!rawType.getComponentType().isPrimitive()) {
                    // Reference component types take the elements directly, so an element of the
                    // wrong type throws ArrayStoreException, which parse wraps.
                    collection.toArray((Object[]) array);
                    System.arraycopy(collection.toArray(), 0, array, 0, collection.size());
                } else {
                    for (int i = 0; i < size; i++) {
                        // Primitive arrays convert each element to the component type, so "[1, 2]"
                        // for a long[] stores two longs.
                        Array.set(array, i, parser.convert(list.get(i), rawType.getComponentType()));
                    }
                }
                return array;
            }
            return collection;
        }

    }

    static class ParsedMapStack extends ParsedStack {
        private Class<?> rawType;
        /**
         * Non-null only when the raw type is a project class that ClassDefinition accepts; such
         * levels build an object instead of a map.
         */
        private final ClassDefinition definition;
        private Type keyType;
        private Type valueType;
        /**
         * Type for the next nested "[" or "{": the key type after a comma and the value type after
         * a colon; only a parameterized Map sets these types.
         */
        private Type nextType;

        protected ParsedMapStack(StringParser parser, Type type) {
            super(parser);

            if (type instanceof Class) {
                rawType = (Class<?>) type;
            } else if (type instanceof ParameterizedType) {
                ParameterizedType genType = (ParameterizedType) type;
                rawType = (Class<?>) genType.getRawType();
                if (rawType == Map.class) {
                    keyType = genType.getActualTypeArguments()[0];
                    valueType = genType.getActualTypeArguments()[1];
                    nextType = keyType;
                }
            }
            parser.verify(rawType != null, type);
            this.definition = ClassDefinition.get(rawType);
        }

        @Override
        protected void addComma() {
            resolver.addObject(ParsedSymbol.COMMA);
            nextType = keyType;
        }

        @Override
        protected void addColon() {
            resolver.addObject(ParsedSymbol.COLON);
            nextType = valueType;
        }

        /**
         * For objects, the name before the colon selects the field, and the field's generic type
         * drives the nested value; an unknown name gives null and a default type.
         */
        @Override
        protected Type getChildType() {
            if (definition == null) {
                return nextType;
            }
            // Map keys must be quoted strings here, so {"items": [...]} works while a bare word
            // key fails.
            String name = resolver.getPreceedingMapName();
            Field field = definition.getField(name);
            return field != null ? field.getGenericType() : null;
        }

        private Object complete() {
            Iterator<?> iter = resolver.resolveAndCreate().iterator();

            try {
                Object map;
                // Objects take priority; otherwise the raw type picks a ContextMap or a plain map.
                if (definition != null) {
                    map = newObject(iter);
                } else if (rawType == ContextMap.class) {
                    map = newContextMap(iter);
                } else {
                    map = newJavaMap(iter);
                }
                return map;
            } catch (ParserException e) {
                throw e;
            } catch (RuntimeException e) {
                // Other failures, such as running out of items after a key as in {"a"}, surface as
                // an invalid map.
                throw parser.fail(e, "Invalid map format");
            }
        }

        private Object newObject(Iterator<?> iter) {
            try {
                // Creates the instance before reading any pair, so its fields start at default
                // values.
                Object object = definition.newInstance();
                while (iter.hasNext()) {
                    Object name = consumeMapKey(iter);
                    parser.verify(name instanceof String, name);
                    Object value = consumeMapValue(iter);

                    Field field = definition.getField((String) name);
                    // Keys with no matching mapped field are skipped.
                    if (field != null) {
                        // Converts to the field's raw class; a generic field such as List<Item>
                        // keeps the already-built nested value.
                        Object converted = parser.convert(value, field.getType());
                        field.set(object, converted);
                    }
                }
                return object;
            } catch (ParserException e) {
                throw e;
            } catch (Exception e) { // NOSONAR
                throw parser.fail(e, "Failed to create {0}", rawType.getName());
            }
        }

        private ContextMap newContextMap(Iterator<?> iter) {
            ContextMap.Builder builder = new ContextMap.Builder();

            while (iter.hasNext()) {
                Object key = consumeMapKey(iter);
                // Keys must be strings so they can become typed keys.
                parser.verify(key instanceof String, key);
                Object value = consumeMapValue(iter);
                builder.put(TypedKey.of((String) key), value);
            }
            return builder.build();
        }

        private Map<Object, Object> newJavaMap(Iterator<?> iter) {
            Map<Object, Object> map = IBusUtils.emptyMap();

            while (iter.hasNext()) {
                Object key = consumeMapKey(iter);
                Object value = consumeMapValue(iter);
                // Keys may be any resolved value here, unlike objects and ContextMaps.
                map.put(key, value);
            }
            return map;
        }

        private Object consumeMapKey(Iterator<?> iter) {
            Object key = iter.next();
            parser.verifyObject(key);
            // Keys are converted only for a parameterized Map with a plain class key type.
            return keyType instanceof Class<?> ? parser.convert(key, (Class<?>) keyType) : key;
        }

        private Object consumeMapValue(Iterator<?> iter) {
            Object colon = iter.next();
            // Each key must be followed by a colon and a value.
            parser.verify(colon == ParsedSymbol.COLON, colon);
            Object value = iter.next();
            parser.verifyObject(value);
            if (iter.hasNext()) {
                Object comma = iter.next();
                // A comma must be followed by another pair, so {"a": 1,} fails.
                parser.verify(comma == ParsedSymbol.COMMA && iter.hasNext(), comma);
            }
            return valueType instanceof Class<?> ? parser.convert(value, (Class<?>) valueType) : value;
        }
    }

    static class ParsedFunctionStack extends ParsedStack {
        protected ParsedFunctionStack(StringParser parser) {
            super(parser);
        }
    }

    /**
     * Contains a list of values that must all be resolved before creating the next function
     */
    static class ValueResolver {
        private final StringParser parser;
        /**
         * Holds the level's items in input order; resolution rewrites it in place.
         */
        private final List<Object> list = new ArrayList<>();
        /**
         * Set when an item needs rewriting (a dot, a not, a bare word or a Parsable); otherwise
         * resolve() leaves the list untouched.
         */
        private boolean needsResolve;
        /**
         * Set when a ParsedFunction is present, either added directly or produced by resolution.
         */
        private boolean needsCreateFunction;

        ValueResolver(StringParser parser) {
            this.parser = parser;
        }

        void addObject(Object o) {
            // Ensures a pending word was flushed before this item, so items keep their input
            // order.
            parser.verify(parser.b.length() == 0, parser.b);
            list.add(o);
            needsResolve |= o == ParsedSymbol.DOT || o == ParsedSymbol.NOT || o instanceof ParsedWord
                    || o instanceof Parsable;
            needsCreateFunction |= o instanceof ParsedFunction;
        }

        /**
         * Removes the last item only when it is a bare word found in the given set, and returns
         * that word.
         */
        String consumePrefix(Set<String> prefixes) {
            int i = list.size() - 1;
            Object last = list.isEmpty() ? null : list.get(i);
            if (last instanceof ParsedWord) {
                String word = last.toString();
                if (prefixes.contains(word)) {
                    list.remove(i);
                    return word;
                }
            }
            return null;
        }

        /**
         * Expects the list to end with a string name, a colon and, optionally, one bare word such
         * as a type prefix that startArray or startMap has not yet removed.
         */
        String getPreceedingMapName() {
            parser.verify(list.size() >= 2, String.valueOf(list.size()));

            int index = list.size() - 1;
            Object colon = list.get(index);
            if (colon instanceof ParsedWord) {
                colon = list.get(--index);
            }
            parser.verify(colon == ParsedSymbol.COLON, colon);

            Object name = list.get(--index);
            parser.verify(name instanceof String, name);
            return (String) name;
        }

        List<Object> resolveAndCreate() {
            // An empty level gives an empty result without resolving.
            if (list.isEmpty()) {
                return IBusUtils.emptyList();
            }

            return resolve().createFunctions();
        }

        ValueResolver resolve() {
            if (!needsResolve) {
                return this;
            }

            // A single item has nothing to fold, but "when" handling still runs.
            if (list.size() > 1) {
                // Names run first so that a function call like "max(1, 2)" is a single operand
                // before any operator folds around it.
                assignFunctionNames();

                // 1. Replace any '.' with function(".")
                resolveInfixOperators((o) -> o == ParsedSymbol.DOT);

                // 2. Replace !
                resolveNot();

                // 3. Replace operators with highest to lowest precedence
                resolveInfixOperators((o) -> (o == Operator.MULTIPLY || o == Operator.DIVIDE
                        || o == Operator.REMAINDER || o == Operator.LIKE || o == Operator.MATCH));
                // Each pass scans left to right and stays at the same index after a fold, so "a -
                // b - c" becomes subtract(subtract(a, b), c).
                resolveInfixOperators((o) -> (o == Operator.ADD || o == Operator.SUBTRACT));
                resolveInfixOperators((o) -> (o == Operator.LESS_THAN || o == Operator.LESS_THAN_EQUAL
                        || o == Operator.GREATER_THAN || o == Operator.GREATER_THAN_EQUAL));
                resolveInfixOperators((o) -> (o == Operator.EQUAL || o == Operator.NOT_EQUAL));
                resolveInfixOperators((o) -> o == ParsedWord.IN);
                resolveInfixOperators((o) -> o == ParsedWord.AND);
                resolveInfixOperators((o) -> o == ParsedWord.OR);
            }
            resolveInfixWhen();
            return this;
        }

        private void assignFunctionNames() {
            // A bare word directly before a function becomes that function's name unless the item
            // before the word is itself an operand; the index is not advanced after a removal
            // because the list shifted.
            for (int i = 0; i < list.size() - 1;) {
                if (list.get(i) instanceof ParsedWord) {
                    Object right = list.get(i + 1);
                    if (right instanceof ParsedFunction && !canBeUsedWithInfix(list, i - 1)) {
                        ParsedWord name = (ParsedWord) list.remove(i);
                        ((ParsedFunction) right).name = name.toString();
                        continue;
                    }
                }
                i++;
            }
        }

        /**
         * Folds left operand, operator and right operand into one function named by the operator
         * item's text, but only when both neighbors are operands; an operator next to a word or
         * symbol is left in place.
         */
        private void resolveInfixOperators(Predicate<Object> filter) {
            for (int i = 1; i < list.size() - 1;) {
                Object next = list.get(i);
                if (filter.test(next) && canBeUsedWithInfix(list, i - 1) && canBeUsedWithInfix(list, i + 1)) {
                    Object left = list.remove(i - 1);
                    String name = list.remove(i - 1).toString();
                    Object right = list.get(i - 1);
                    list.set(i - 1, parser.newFunction(name, Arrays.asList(left, right)));
                    needsCreateFunction = true;
                } else {
                    i++;
                }
            }
        }

        /**
         * "!" takes only the next item; since dots were folded first, it applies to the whole
         * dotted result, and a "!" in the last position stays unresolved.
         */
        private void resolveNot() {
            for (int i = 0; i < list.size() - 1;) {
                if (list.get(i) == ParsedSymbol.NOT) {
                    list.remove(i);
                    Object right = list.get(i);
                    list.set(i, parser.newFunction("!", Arrays.asList(right)));
                    needsCreateFunction = true;
                } else {
                    i++;
                }
            }
        }

        /**
         * The index is not advanced after a rewrite; the rewritten item is no longer the "when"
         * word, so the next pass moves on.
         */
        private void resolveInfixWhen() {
            for (int i = 0; i < list.size();) {
                Object next = list.get(i);
                if (next == ParsedWord.WHEN) {
                    resolveInfixWhen(i);
                } else {
                    i++;
                }
            }
        }

        /**
         * Rewrites "when a b c" into when(a, b, c) and "when a b c else d" into when(a, b, c,
         * else, d); a nested "when" in the third or fifth position is rewritten first so it
         * becomes one argument.
         */
        private void resolveInfixWhen(int i) {
            // At least the "when" word and three items must remain.
            requireWhenParameters(i, 4);
            list.remove(i);
            List<Object> params = new ArrayList<>(5);
            params.add(list.remove(i));
            params.add(list.remove(i));
            if (list.get(i) == ParsedWord.WHEN) {
                resolveInfixWhen(i);
            }
            // The third argument stays in the list so its slot can hold the finished function.
            params.add(list.get(i));
            if (i + 1 < list.size() && list.get(i + 1) == ParsedWord.ELSE) {
                requireWhenParameters(i + 1, 2);
                params.add(list.remove(i + 1));
                if (list.get(i + 1) == ParsedWord.WHEN) {
                    resolveInfixWhen(i + 1);
                }
                params.add(list.remove(i + 1));
            }
            list.set(i, parser.newFunction("when", params));
            needsCreateFunction = true;
        }

        List<Object> createFunctions() {
            // Without functions, the result is a copy of the list.
            if (!needsCreateFunction) {
                return IBusUtils.copyList(list);
            }

            // Runs before creation so that a one-argument "when" function gets its remaining
            // arguments first.
            fixupWhenClause();
            List<Object> result = new ArrayList<>(list.size());
            for (Object object : list) {
                if (object instanceof ParsedFunction) {
                    ParsedFunction parsed = (ParsedFunction) object;
                    try {
                        result.add(parsed.createFunction());
                    } catch (RuntimeException e) { // NOSONAR
                        // The session chooses between failing the parse and logging the error and
                        // using a placeholder function.
                        if (parser.session.isThrowFunctionFailures()) {
                            throw parser.fail(e, "Failed to create function named \"{0}\"", parsed.getName());
                        } else {
                            I18N.error("error.function", "Failed to create function named \"{0}\"", e,
                                    new Object[]{parsed.getName()});
                            result.add(parsed.newPlaceholderFunction());
                        }
                    }
                } else {
                    result.add(object);
                }
            }
            return result;
        }

        /**
         * A "when" written as a call with one argument, like "when (x) a b", takes the next two
         * items and an optional else and value from the list as further arguments.
         */
        private void fixupWhenClause() {
            // If a when clause only has one value and it is also a function, then fix
            for (int i = 0; i < list.size();) {
                Object o = list.get(i);
                if (o instanceof ParsedFunction && ((ParsedFunction) o).getName().equals("when")) {
                    // Check if one value
                    List<Object> params = ((ParsedFunction) list.get(i)).resolver.list;
                    if (params.size() == 1) {
                        // The function itself plus two following items must be present.
                        requireWhenParameters(i, 3);
                        ((ParsedFunction) o).resolver.addObject(list.remove(i + 1)); // our value
                        ((ParsedFunction) o).resolver.addObject(list.remove(i + 1)); // our value
                        if (i + 1 < list.size() && list.get(i + 1) == ParsedWord.ELSE) {
                            requireWhenParameters(i + 1, 2);
                            ((ParsedFunction) o).resolver.addObject(list.remove(i + 1)); // ELSE
                            ((ParsedFunction) o).resolver.addObject(list.remove(i + 1)); // our value
                        }
                        // No increment: the function now has several arguments, so the next check
                        // passes and moves on.
                        continue;
                    }
                }
                i++;
            }
        }

        private void requireWhenParameters(int i, int count) {
            // Needs count items starting at index i, the item at i included.
            if (list.size() < i + count) {
                throw parser.fail("Unexpected function format for \"when\"");
            }
        }

        /**
         * An operand is any in-range item that is not a symbol, a bare word or an operator;
         * created values and ParsedFunction items qualify.
         */
        private static boolean canBeUsedWithInfix(List<?> list, int index) {
            if (index < 0 || index >= list.size()) {
                return false;
            }
            Object param = list.get(index);
            return !(param instanceof ParsedSymbol) && !(param instanceof ParsedWord) && !(param instanceof Operator);
        }
    }

    /**
     * Caches the fields for a given class
     */
    static class ClassDefinition {
        /**
         * Static cache shared by every parser, keyed by class and filled on first use.
         */
        static final Map<Class<?>, ClassDefinition> DEFINITIONS = new LinkedHashMap<>();

        /**
         * Loaded on the first fallback in newInstance and reused afterwards.
         */
        private static sun.misc.Unsafe unsafe;

        private final Class<?> klass;
        private final Constructor<?> constructor;
        private final Map<String, Field> fields = new LinkedHashMap<>();

        /**
         * Returns null for types that are not accepted project classes, so map levels build maps
         * instead; an unsupported field makes the constructor throw, and no entry is cached.
         */
        static ClassDefinition get(Class<?> type) {
            if (!isValidPojo(type)) {
                return null;
            }
            return DEFINITIONS.computeIfAbsent(type, ClassDefinition::new);
        }

        /**
         * The constructor is looked up before fields are mapped.
         */
        ClassDefinition(Class<?> type) {
            this.klass = type;

            // Make the constructor
            this.constructor = newConstructor(type);

            // Map the fields
            mapFields(type, type);
        }

        /**
         * The serialization constructor builds the object without running the class's own
         * constructors or field initializers; when it is missing or fails, Unsafe.allocateInstance
         * likewise allocates an object with all fields at default values.
         */
        Object newInstance() throws Exception { // NOSONAR
            try {
                if (constructor != null) {
                    return constructor.newInstance((Object[]) null);
                }
            } catch (Exception e) { // NOSONAR
                I18N.error("error.newInstance", "Unable to create new instance of {0}", e, new Object[]{klass});
            }

            if (unsafe == null) {
                Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
                f.setAccessible(true);
                unsafe = (sun.misc.Unsafe) f.get(null);
            }
            return klass.cast(unsafe.allocateInstance(klass));
        }

        /**
         * Null for unknown names and for static or transient fields.
         */
        Field getField(String name) {
            return fields.get(name);
        }

        Collection<Field> getFields() {
            return fields.values();
        }

        /**
         * Superclass fields are mapped first; recursion stops at the first ancestor that is not an
         * accepted class, such as Object or an abstract class, so fields above it are not mapped.
         */
        private void mapFields(Class<?> baseClass, Class<?> currentClass) {
            if (!isValidPojo(currentClass)) {
                return;
            }
            mapFields(baseClass, currentClass.getSuperclass());

            for (Field field : currentClass.getDeclaredFields()) {
                // Static and transient fields are ignored.
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                    if (!isValid(field.getGenericType())) {
                        throw new IllegalArgumentException(
                                "Field [" + field.getName() + "] for " + baseClass.getName() + " is not supported");
                    }
                    try {
                        field.setAccessible(true);
                    } catch (SecurityException e) {
                        throw new IllegalArgumentException(
                                "Failed to access field [" + field.getName() + "] for " + baseClass.getName(), e);
                    }
                    // A subclass field with the same name as a superclass field fails instead of
                    // hiding it.
                    if (fields.put(field.getName(), field) != null) {
                        throw new IllegalArgumentException(
                                "Duplicate field [" + field.getName() + "] for " + baseClass.getName());
                    }
                }
            }
        }

        /**
         * Obtains a constructor for the type that runs only Object's no-argument constructor; if
         * the factory class or its methods cannot be reached, a trace is logged and null is
         * returned so newInstance uses its fallback.
         */
        @SuppressWarnings("unchecked")
        <T> Constructor<T> newConstructor(Class<T> type) {
            try {
                Class<?> factoryClass = Class.forName("sun.reflect.ReflectionFactory");
                Object factory = factoryClass.getDeclaredMethod("getReflectionFactory").invoke(null);
                Method factoryMethod = factoryClass.getDeclaredMethod("newConstructorForSerialization", Class.class,
                        Constructor.class);
                Constructor<T> constructor = (Constructor<T>) factoryMethod.invoke(factory, type,
                        Object.class.getConstructor((Class<?>[]) null));

                constructor.setAccessible(true);
                return constructor;
            } catch (Exception e) { // NOSONAR
                I18N.trace("Unable to use ReflectionFactory for {0}", new Object[]{type});
                return null;
            }
        }

        /**
         * Accepts basic types, ContextMap, List or Set of a valid element, Map with valid keys and
         * values, arrays of a basic component, enums and accepted project classes; List<Object>
         * fails because neither Object nor List passes.
         */
        private static boolean isValid(Type type) {
            if (isBasic(type) || type == ContextMap.class) {
                return true;
            } else if (type instanceof ParameterizedType) {
                ParameterizedType genType = (ParameterizedType) type;
                if (isValidCollection(genType) || isValidMap(genType)) {
                    return true;
                }
                // A parameterized type that fails those checks is judged by its raw class, so a
                // generic project class can still pass.
                type = genType.getRawType();
            }
            if (type instanceof Class) {
                Class<?> klass = (Class<?>) type;
                if (klass.isArray()) {
                    return isBasic(klass.getComponentType());
                } else {
                    return isEnum(klass) || isValidPojo(klass);
                }
            }
            return false;
        }

        /**
         * Strings, the boxed and primitive numeric types, booleans and characters.
         */
        private static boolean isBasic(Type t) {
            return t == String.class || t == Boolean.class || t == boolean.class || t == Byte.class
                    || t == byte.class || t == Short.class || t == short.class || t == Integer.class || t == int.class
                    || t == Long.class || t == long.class || t == Double.class || t == double.class
                    || t == Float.class || t == float.class || t == Character.class || t == char.class;
        }

        /**
         * Requires a non-null class that is not Object, ContextMap or an enum, sits under the
         * fixed package prefix, is top-level or static nested, and is not abstract; interfaces
         * carry the abstract modifier and fail too.
         */
        static boolean isValidPojo(Class<?> klass) {
            if (klass == null || klass == Object.class || klass == ContextMap.class || isEnum(klass)) {
                return false;
            }
            if (!klass.getName().startsWith("com.ixravio.")) {
                return false;
            }
            int mod = klass.getModifiers();
            return (klass.getEnclosingClass() == null || Modifier.isStatic(mod)) && !Modifier.isAbstract(mod);
        }

        static boolean isEnum(Class<?> klass) {
            return java.lang.Enum.class.isAssignableFrom(klass);
        }

        private static boolean isValidCollection(ParameterizedType genType) {
            Type rawType = genType.getRawType();
            if (rawType != List.class && rawType != Set.class) {
                return false;
            }
            Type element = genType.getActualTypeArguments()[0];
            return isValid(element);
        }

        /**
         * Same component rule as arrays in isValid, with a null check.
         */
        static boolean isValidArray(Class<?> klass) {
            return klass != null && klass.isArray() && isBasic(klass.getComponentType());
        }

        /**
         * Only the Map interface itself qualifies; parameterized map implementations fall back to
         * their raw class in isValid.
         */
        private static boolean isValidMap(ParameterizedType genType) {
            Type rawType = genType.getRawType();
            if (rawType == Map.class) {
                Type key = genType.getActualTypeArguments()[0];
                Type value = genType.getActualTypeArguments()[1];
                return isValid(key) && isValid(value);
            }
            return false;
        }
    }
}
