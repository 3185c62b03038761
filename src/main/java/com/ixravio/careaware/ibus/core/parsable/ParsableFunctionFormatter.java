package com.ixravio.careaware.ibus.core.parsable;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.expression.ExecutionStatement;
import com.ixravio.careaware.ibus.core.expression.Expression;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Companion of the {@link ParsableFormatter} that can be used to define your own prefixed collection of functions. This
 * allows you to write custom expressions whose structure is allowed by iBus's parser.
 *
 * <h3>Structure</h3>
 *
 * The basic structure of all functions, using this class, will match:
 * 
 * <pre>
 * PREFIX '.' FUNCTION_NAME '(' PARAMETERS? ')'
 * </pre>
 * 
 * Where the {@code PREFIX} is made up to a capital letter followed by zero to many alphanumeric characters,
 * {@code FUNCTION_NAME} is made up of a lower case letter followed by zero to many alphanumeric characters, and
 * {@code PARAMETERS} is provided by {@link ParsableFormatter}.
 * <p>
 * A prefix and the decimal are required. It will be up to your interpretation of the expression to decide how to
 * execute. iBus does not attach any meaning to your functions other than allowing you to create them. It will be up to you
 * to create your own SDK or binding code to define the semantics associated with your prefix and the functions defined
 * under them.
 *
 *
 *
 */
public class ParsableFunctionFormatter {

    private static final String PREFIX_REGEX = "^[A-Z][a-zA-Z0-9]*$";

    private static final String FUNCTION_NAME_REGEX = "^[a-z][a-zA-Z0-9]*$";

    /**
     * Instantiates a formatter for functions with the given prefix. Please look at {@link ParsableFunctionFormatter} for
     * details on safe prefix formats.
     * <p>
     * The prefix may not be null and must be valid in iBus.
     *
     * @param prefix A unique prefix name for the set of functions that are used for your SDK. See
     *            {@link ParsableFunctionFormatter} for details on what prefix are allowed.
     * @throws IllegalArgumentException if the prefix does not match the allowed naming standards.
     * @return A parser of parsable functions that contain a specific SDK name
     */
    public static ParsableFunctionFormatter withPrefix(String prefix) {
        // Pattern.matches needs the whole prefix to match: "Lab" and "Lab2" pass, while "lab",
        // "2Lab" and "Lab.x" fail. A null prefix throws NullPointerException rather than
        // IllegalArgumentException.
        if (!Pattern.matches(PREFIX_REGEX, prefix)) {
            throw new IllegalArgumentException("Unsupported prefix: (" + prefix + ")");
        }
        // The dot is added here, so "Lab" yields functions such as Lab.get(...).
        return new ParsableFunctionFormatter(prefix + ".");
    }

    /**
     * The prefix of every function. This will include a trailing '.', unless it is empty.
     */
    private final String prefix;

    /**
     * Constructs a parser that will have a specific prefix for a set of functions.
     *
     * @param prefix The prefix for the functions, including the the trailing '.' at the end
     */
    private ParsableFunctionFormatter(String prefix) {
        // The prefix is stored exactly as given. Only withPrefix and NO_PREFIX call this, so it is
        // either a validated name plus "." or empty.
        this.prefix = prefix;
    }

    /**
     * @return The prefix for this function formatter, which will include a '.' at the end unless it is empty.
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * Determines if the name of a function is valid according to the naming standards of this functionFormatter. If the name is
     * not valid, it should not be used as the result will not be able to be parsed.
     * <p>
     * The name rule for this functionFormatter requires that function names start with a lowercase character followed by
     * alphanumeric characters.
     * <p>
     * Note: This does not check for whether the given name is a reserved name, only whether the name may be used.
     * 
     * @param functionName The name of the function to check
     * @return If the name is valid according to the functionFormatter setting
     */
    public boolean isNameValid(String functionName) {
        // For example, "get" and "getAll2" are valid, while "Get", "get_all" and "" are not.
        return Pattern.matches(FUNCTION_NAME_REGEX, functionName);
    }

    /**
     * Formats an SDK function using the functionFormatter of this instance.
     *
     * @param name The name of the function, which may not be null
     * @param parameters The parameters of the function, which may not be null
     * @return The new function as a format-able object.
     */
    public FunctionInstance function(String name, Object... parameters) {
        // The name is used as given; isNameValid is not applied here. Callers check it first if
        // the result must reparse.
        return new FunctionInstance(prefix, name, parameters);
    }

    /**
     * Constructs a new custom registry, which allows for adding custom functions and objects to the functionFormatter.
     *
     * @return A new custom registry for this functionFormatter
     */
    public ParsableRegistry.CustomParsableRegistry newCustomRegistry() {
        return new ParsableRegistry.CustomParsableRegistry(this);
    }

    /**
     * Helper for creating a single placeholder functionFormatter. This functionFormatter will format the function into the result,
     * but keep the node as a function node. It is thus a dummy / placeholder, but keeps all the information from the
     * parsed / formatted function.
     * <p>
     * This is useful for things like linting a result, but not actually executing it.
     * 
     * @param <T> The input type of the function
     * @param <R> The output type of the function
     * @param name The name of the function
     * @param parameters The parameters of the function
     * @return The new expression. It must not be null
     * @throws IllegalArgumentException If the parameters do not match the general format of a function
     */
    public <T, R> Expression<T, R> newPlaceholderExpression(String name, Object... parameters) {
        return new ParserSession.PlaceholderFunction(this, name, parameters).asExpression();
    }

    /**
     * Helper for creating a single placeholder function. This function will format the function into the result, but keep
     * the node as a function node. It is thus a dummy / placeholder, but keeps all the information from the parsed /
     * formatted function.
     * 
     * @param <T> The input type of the function
     * @param name The name of the function
     * @param parameters The parameters of the function
     * @return The new statement. It must not be null
     * @throws IllegalArgumentException If the parameters do not match the general format of a function
     */
    @SuppressWarnings("unchecked")
    public <T> ExecutionStatement<T> newPlaceholderStatement(String name, Object... parameters) {
        return (ExecutionStatement<T>)new ParserSession.PlaceholderFunction(this, name, parameters);
    }

    /**
     * Advanced uses of the function formatter.
     *
     */
    public static class Advanced {

        /**
         * A single shared instance with an empty prefix, so its functions format as name(...) with
         * no dot.
         */
        private static final ParsableFunctionFormatter NO_PREFIX = new ParsableFunctionFormatter("") {

            /**
             * {@inheritDoc}
             * 
             * @see com.ixravio.careaware.ibus.core.parsable.ParsableFunctionFormatter#isNameValid(java.lang.String)
             */
            @Override
            public boolean isNameValid(String functionName) {
                // Any run of one or more non-whitespace characters is accepted, e.g. "max" or "+".
                return Pattern.matches("^\\S+$", functionName);
            }
        };

        /**
         * Returns a formatter whose functions require no '[SDK_NAME].' prefix.
         * <p>
         * The prefix is the empty string, (''), and {@link #isNameValid(String)} is modified to ensure only non-whitespace
         * names are allowed.
         * 
         * @return The constant no '[SDK_NAME].' prefix functionFormatter.
         */
        public static ParsableFunctionFormatter noPrefix() {
            return NO_PREFIX;
        }

        /**
         * Private constructor. This class is not designed for objects.
         */
        private Advanced() {
        }
    }

    /**
     * @see ParsableFunctionFormatter#function(String, Object...)
     */
    public static class FunctionInstance {

        /**
         * The prefix of the function, including the trailing '.'
         */
        private final String prefix;

        /**
         * The name of the function, not including a prefix
         */
        private final String name;

        /**
         * The parameters of the function.
         */
        private final List<Object> parameters;

        private FunctionInstance(String prefix, String name, Object... parameters) {
            this.prefix = prefix;
            this.name = name;
            this.parameters = IBusUtils.asList(parameters);
        }

        /**
         * Formats the function, using the specified {@link ParsableFormatter} for the parameters of the function.
         *
         * @param formatter The formatter to use for parameters.
         * @return The formatted functions in a parseable format.
         */
        public String format(ParsableFormatter formatter) {
            // With no parameters the formatter is not consulted at all, e.g. Lab.now().
            if (this.parameters.isEmpty()) {
                return prefix + name + "()";
            } else {
                // getWhitespace reads null as SINGLE, so only NONE gives Lab.add(1,2); every other
                // setting gives Lab.add(1, 2).
                String separator = formatter.getWhitespace() == ParsableFormatter.Whitespace.NONE ? "," : ", ";
                // Each parameter goes through format(Object), so the formatter's type, Parsable
                // and unsupported rules apply to every argument.
                return prefix + name + '(' + formatter.format(parameters, separator) + ')';
            }
        }

        /**
         * {@inheritDoc}
         * 
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return "FunctionInstance [prefix=" + prefix + ", name=" + name + ", parameters=" + parameters + "]";
        }

        /**
         * {@inheritDoc}
         * 
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            // hashCode and equals both use the prefix, name and parameter list. Two instances of
            // the same function with equal arguments compare equal and hash alike.
            return IBusUtils.hashCode(prefix, name, parameters);
        }

        /**
         * {@inheritDoc}
         * 
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            } else if (object == null || getClass() != object.getClass()) {
                return false;
            }
            FunctionInstance o = (FunctionInstance)object;
            return IBusUtils.equal(prefix, o.prefix)
                    && IBusUtils.equal(name, o.name)
                    && IBusUtils.equal(parameters, o.parameters);
        }
    }

}
