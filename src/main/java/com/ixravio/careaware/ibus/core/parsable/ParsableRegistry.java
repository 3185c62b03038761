package com.ixravio.careaware.ibus.core.parsable;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.bind.SPILoader;
import com.ixravio.careaware.ibus.core.sort.BasicSort;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Parsable registry.
 */
@SuppressWarnings("javadoc")
public class ParsableRegistry {

    private static final I18N I18N = I18NFactory.createI18N(ParsableRegistry.class);

    public static final ParsableRegistry GLOBAL;
    public static final ParsableRegistry STANDARD;
    public static final ParsableRegistry SCHEMA;

    final ParsableFunctionFormatter formatter;
    final Map<String, Object> predefined;
    final Map<String, FunctionFactory> factories;

    static {
        // STANDARD and SCHEMA must be resolved before GLOBAL. findRegistry removes each from this
        // list so the global loop does not copy them twice, and createGlobalRegistry copies both
        // at the end, so they must not still be null.
        List<ParsableRegistry> loaded = SPILoader.using(ParsableRegistry.class).load();
        STANDARD = findRegistry(loaded, "com.ixravio.careaware.ibus.core.expression.StandardRegistry");
        SCHEMA = findRegistry(loaded, "com.ixravio.careaware.ibus.core.schema.SchemaExpressions$SchemaParsableRegistry");
        GLOBAL = createGlobalRegistry(loaded);

        // Sorting a copy of the names gives a stable log line without touching the key set.
        List<String> names = IBusUtils.copyList(GLOBAL.factories.keySet());
        BasicSort.sort(names);
        I18N.log("registeredExpressions", "Registered {0} global expressions: {1}",
                new Object[] { names.size(), names });
    }

    protected ParsableRegistry(ParsableFunctionFormatter formatter) {
        // LinkedHashMap keeps registration order, which copy and unmodifiable then follow.
        this(formatter, new LinkedHashMap<>(), new LinkedHashMap<>());
    }

    private ParsableRegistry(ParsableFunctionFormatter formatter, Map<String, Object> predefined,
            Map<String, FunctionFactory> factories) {
        this.formatter = formatter;
        this.predefined = predefined;
        this.factories = factories;
    }

    /**
     * Creates a function implementation for the specified function representation.
     *
     * @param parsed
     *            The parsed function to build an implementation for
     * @return The function implementation, or null
     */
    @SuppressWarnings("rawtypes")
    public Object createFunction(ParserSession.ParsedFunction parsed) {
        // Returns null when no factory is registered under the lowercased name. The caller then
        // reports an unknown function.
        FunctionFactory factory = factories.get(parsed.getName().toLowerCase(Locale.ENGLISH));
        return factory != null ? factory.createFunction(parsed) : null;
    }

    /**
     * Predefines a variable with a custom name.
     *
     * @param name
     *            The name to predefine
     * @param object
     *            Predefined object value
     * @return this
     */
    protected ParsableRegistry predefine(String name, Object object) {
        this.predefined.put(name.toLowerCase(Locale.ENGLISH), object);
        return this;
    }

    protected Object getPredefined(String name) {
        return predefined.get(name.toLowerCase(Locale.ENGLISH));
    }

    /**
     * Performs one-time initialization for this registry. This will be called on the standard and schema registries
     * before they are used.
     */
    protected void init() {
    }

    /**
     * Registers a function factory with a custom function name.
     *
     * @param functionName
     *            The name to register this factory using
     * @param factory
     *            Factory for creating a specific type of function
     */
    protected void register(String functionName, FunctionFactory factory) {
        // Only the bare name is validated. The stored key is prefix plus name, so lookups through
        // createFunction must use the prefixed name.
        if (!formatter.isNameValid(functionName)) {
            throw new IllegalArgumentException("Unsupported name: " + functionName);
        }
        IBusUtils.requireNotEmpty(factory, "factory");
        putFactory(formatter.getPrefix() + functionName, factory);
    }

    /**
     * Registers a single function factory using various names.
     *
     * @param factory
     *            Factory for creating a specific type of function
     * @param functionNames
     *            One or more function names to register this factory under
     */
    protected void register(FunctionFactory factory, String... functionNames) {
        register(Arrays.asList(functionNames), factory);
    }

    /**
     * Registers a single function factory using various names.
     *
     * @param functionNames
     *            One or more function names to register this factory under
     * @param factory
     *            Factory for creating a specific type of function
     */
    protected void register(Collection<String> functionNames, FunctionFactory factory) {
        IBusUtils.requireNotEmpty(functionNames, "functionNames");
        for (String name : functionNames) {
            register(name, factory);
        }
    }

    /**
     * Copies the function factories from another parsable registry onto this registry.
     *
     * @param registry
     *            The registry to copy
     */
    protected void copy(ParsableRegistry registry) {
        predefined.putAll(registry.predefined);
        for (Map.Entry<String, FunctionFactory> entry : registry.factories.entrySet()) {
            // Keys are taken as they are, already prefixed by the source registry, and this
            // registry's prefix is not added. Predefined values overwrite silently, while
            // duplicate factories are logged.
            putFactory(entry.getKey(), entry.getValue());
        }
    }

    public ParsableRegistry unmodifiable() {
        // The no-prefix formatter is enough because keys already carry their prefix. Both maps are
        // wrapped unmodifiable, so register or predefine on the result throws
        // UnsupportedOperationException.
        return new ParsableRegistry(ParsableFunctionFormatter.Advanced.noPrefix(),
                Collections.unmodifiableMap(IBusUtils.copyMap(predefined)),
                Collections.unmodifiableMap(IBusUtils.copyMap(factories)));
    }

    public static interface FunctionFactory {

        Object createFunction(ParserSession.ParsedFunction parsed);
    }

    public static class ParsedSymbol {

        public static final ParsedSymbol COLON = new ParsedSymbol(":");
        public static final ParsedSymbol COMMA = new ParsedSymbol(",");
        public static final ParsedSymbol NOT = new ParsedSymbol("!");
        public static final ParsedSymbol DOT = new ParsedSymbol(".");

        private final String symbol;

        /**
         * Private constructor, so only the four constants exist. ParserSession relies on this when
         * it compares a separator with ==.
         */
        private ParsedSymbol(String symbol) {
            this.symbol = symbol;
        }

        @Override
        public String toString() {
            return symbol;
        }

        @Override
        public int hashCode() {
            return IBusUtils.hashCode(symbol);
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            } else if (object == null || getClass() != object.getClass()) {
                return false;
            }
            ParsedSymbol o = (ParsedSymbol) object;
            return IBusUtils.equal(symbol, o.symbol);
        }
    }

    public static class ParsedWord {

        public static final ParsedWord AND = new ParsedWord("and");
        public static final ParsedWord OR = new ParsedWord("or");
        public static final ParsedWord WHEN = new ParsedWord("when");
        public static final ParsedWord THEN = new ParsedWord("then");
        public static final ParsedWord ELSE = new ParsedWord("else");
        public static final ParsedWord IN = new ParsedWord("in");

        private final String word;

        ParsedWord(String word) {
            this.word = word;
        }

        @Override
        public String toString() {
            return word;
        }

        @Override
        public int hashCode() {
            return IBusUtils.hashCode(word);
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            } else if (object == null || getClass() != object.getClass()) {
                return false;
            }
            ParsedWord o = (ParsedWord) object;
            return IBusUtils.equal(word, o.word);
        }
    }

    /**
     * A custom registry can be used to validate names when registering custom factories. The registration functions
     * are protected on {@link ParsableRegistry}, and this class increases their modifier to public.
     */
    public static class CustomParsableRegistry extends ParsableRegistry {

        public CustomParsableRegistry(ParsableFunctionFormatter formatter) {
            super(formatter);
        }

        @Override
        public void register(String functionName, FunctionFactory factory) {
            super.register(functionName, factory);
        }

        @Override
        public void register(FunctionFactory factory, String... functionNames) {
            super.register(factory, functionNames);
        }

        @Override
        public void register(Collection<String> functionNames, FunctionFactory factory) {
            super.register(functionNames, factory);
        }

        @Override
        public ParsableRegistry predefine(String name, Object object) {
            return super.predefine(name, object);
        }

        @Override
        public void copy(ParsableRegistry registry) {
            super.copy(registry);
        }
    }

    private static ParsableRegistry findRegistry(List<ParsableRegistry> registries, String name) {
        for (ParsableRegistry registry : registries) {
            if (registry.getClass().getName().equals(name)) {
                // Removing during the for-each is only sound because the method returns right
                // after. Continuing the loop would throw ConcurrentModificationException.
                registries.remove(registry);
                registry.init();
                return registry.unmodifiable();
            }
        }
        // Thrown while the static initializer runs, this fails initialization of ParsableRegistry,
        // so every later use of the class fails too.
        throw new IllegalStateException("Unable to find parsable registry: " + name);
    }

    static ParsableRegistry createGlobalRegistry(List<ParsableRegistry> registries) {
        // A fresh no-prefix registry collects the already-prefixed keys of every loaded registry.
        CustomParsableRegistry global = ParsableFunctionFormatter.Advanced.noPrefix().newCustomRegistry();
        for (ParsableRegistry registry : registries) {
            try {
                I18N.trace("Registering expression factories using {0}", new Object[] { registry });
                registry.init();
                // init runs before copy so factories it registers are included. A registry that
                // throws is logged and skipped, but entries copied before the failure stay in the
                // global registry.
                global.copy(registry);
            } catch (Exception e) {
                I18N.error("error.registerFactories", "Unable to register expression factories for {0}",
                        new Object[] { registry });
            }
        }
        // Register schema and standard functions with the global registry
        global.copy(SCHEMA);
        // STANDARD is copied last, so its factories replace any same-named ones from the loaded or
        // schema registries. Each replacement is logged as an error, not thrown.
        global.copy(STANDARD);
        return global.unmodifiable();
    }

    private void putFactory(String key, FunctionFactory factory) {
        // Keys are lowercased with Locale.ENGLISH so lookups ignore case and do not depend on the
        // default locale. A duplicate key keeps the later factory.
        FunctionFactory previous = factories.put(key.toLowerCase(Locale.ENGLISH), factory);
        if (previous != null) {
            I18N.error("error.duplicateFactory",
                    "Duplicate expression factory encountered for {0}. Replacing {1} with {2}.",
                    new Object[] { key, previous, factory });
        }
    }

}
