/*
 * Parses text into objects, expressions or statements by handing this session to a new
 * ParseInternal.StringParser on each call, along with the options copied from a ParsableFormatter
 * and the registry that resolves function names. While parsing, ParsedFunction acts as a cursor
 * over one function's resolved parameters. Its createFunction resolves those parameters, strips
 * separator commas from named calls, and checks the session's references cache. It then asks the
 * registry for a factory, or composes comma-separated statements when the name is empty, and
 * finally checks that every parameter was consumed. PlaceholderFunction is an expression and
 * statement that does nothing and only formats itself back to text.
 */
package com.ixravio.careaware.ibus.core.parsable;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.expression.ExecutionStatement;
import com.ixravio.careaware.ibus.core.expression.Expression;
import com.ixravio.careaware.ibus.core.expression.Expressions;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ParserSession {

    private static final I18N I18N = I18NFactory.createI18N(ParserSession.class);

    /**
     * Defaults to the merged global registry built in ParsableRegistry's static initializer.
     */
    private ParsableRegistry registry = ParsableRegistry.GLOBAL;
    private boolean throwFunctionFailures;
    private boolean preserveCharacterTypes;
    private boolean preserveNumberTypes;
    private boolean preserveArrayTypes;
    private boolean preserveMapTypes;
    private ParsableFormatter.MapType defaultMapType;
    /**
     * Caches each function created in this session, keyed by ParsedFunction; because the key
     * compares name and parameters, two calls with the same name and equal parameter lists resolve
     * to the same object.
     */
    private final Map<ParsedFunction, Object> references;

    /**
     * Only the preserve flags and the default map type come from the formatter;
     * throwFunctionFailures stays false and the registry stays GLOBAL.
     */
    ParserSession(ParsableFormatter formatter) {
        this.references = IBusUtils.emptyMap();

        // Copy in the properties from the formatter
        preserveCharacterTypes(formatter.isPreserveCharacterTypes());
        preserveNumberTypes(formatter.isPreserveNumberTypes());
        preserveArrayTypes(formatter.isPreserveArrayTypes());
        preserveMapTypes(formatter.isPreserveMapTypes());
        defaultMapType(formatter.getDefaultMapType());
    }

    @SuppressWarnings("unchecked")
    public <O> O parse(String string) {
        // The result is an unchecked cast, so a wrong target type surfaces as a ClassCastException
        // at the caller's assignment, not here.
        return (O) new ParseInternal.StringParser(this, string).parse();
    }

    @SuppressWarnings("unchecked")
    public <O> O parseObject(String string, Class<O> klass) {
        return (O) new ParseInternal.StringParser(this, string).useClass(klass).parse();
    }

    @SuppressWarnings("unchecked")
    public <E extends Expression<?, ?>> E parseExpression(String string) {
        ParseInternal.StringParser parser = new ParseInternal.StringParser(this, string);
        // Whatever the parser returns is converted through asExpression before the unchecked cast.
        return (E) parser.asExpression(parser.parse());
    }

    @SuppressWarnings("unchecked")
    public <S extends ExecutionStatement<?>> S parseStatement(String string) {
        // This is a plain parse plus a cast; nothing here checks that the result is an
        // ExecutionStatement.
        return (S) parse(string);
    }

    public ParsableRegistry getRegistry() {
        return registry;
    }

    public ParserSession registry(ParsableRegistry registry) {
        // Replaces the registry outright rather than merging it, and the new registry takes part
        // in equals and hashCode.
        this.registry = registry;
        return this;
    }

    public ParserSession registry(ParsableRegistry... registries) {
        return registry(Arrays.asList(registries));
    }

    /**
     * Copies each registry, in iteration order, into a fresh registry with no name prefix; a later
     * registry replaces earlier factories under the same lower-cased name, and predefined values
     * are merged the same way. An empty collection gives a registry with no factories, so every
     * named function then fails as unknown.
     */
    public ParserSession registry(Collection<? extends ParsableRegistry> registries) {
        ParsableRegistry.CustomParsableRegistry custom = ParsableFunctionFormatter.Advanced.noPrefix()
                .newCustomRegistry();
        for (ParsableRegistry reg : registries) {
            custom.copy(reg);
        }
        return registry(custom);
    }

    public boolean isThrowFunctionFailures() {
        return throwFunctionFailures;
    }

    public ParserSession throwFunctionFailures(boolean throwFunctionFailures) {
        this.throwFunctionFailures = throwFunctionFailures;
        return this;
    }

    public boolean isPreserveCharacterTypes() {
        return preserveCharacterTypes;
    }

    public ParserSession preserveCharacterTypes(boolean preserveCharacterTypes) {
        this.preserveCharacterTypes = preserveCharacterTypes;
        return this;
    }

    public boolean isPreserveNumberTypes() {
        return preserveNumberTypes;
    }

    public ParserSession preserveNumberTypes(boolean preserveNumberTypes) {
        this.preserveNumberTypes = preserveNumberTypes;
        return this;
    }

    public boolean isPreserveArrayTypes() {
        return preserveArrayTypes;
    }

    public ParserSession preserveArrayTypes(boolean preserveArrayTypes) {
        this.preserveArrayTypes = preserveArrayTypes;
        return this;
    }

    public boolean isPreserveMapTypes() {
        return preserveMapTypes;
    }

    public ParserSession preserveMapTypes(boolean preserveMapTypes) {
        this.preserveMapTypes = preserveMapTypes;
        return this;
    }

    public ParsableFormatter.MapType getDefaultMapType() {
        return defaultMapType;
    }

    public ParserSession defaultMapType(ParsableFormatter.MapType defaultMapType) {
        this.defaultMapType = defaultMapType;
        return this;
    }

    @Override
    public String toString() {
        return "ParserSession [throwFunctionFailures=" + throwFunctionFailures + ", preserveCharacterTypes="
                + preserveCharacterTypes + ", preserveNumberTypes=" + preserveNumberTypes + ", preserveArrayTypes="
                + preserveArrayTypes + ", preserveMapTypes=" + preserveMapTypes + ", defaultMapType="
                + defaultMapType + "]";
    }

    @Override
    public int hashCode() {
        // The registry is part of the hash and of equality, even though toString leaves it out.
        return IBusUtils.hashCode(registry, throwFunctionFailures, preserveCharacterTypes, preserveNumberTypes,
                preserveArrayTypes, preserveMapTypes, defaultMapType);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (object == null || getClass() != object.getClass()) {
            return false;
        }
        ParserSession o = (ParserSession) object;
        return IBusUtils.equal(registry, o.registry) && IBusUtils.equal(throwFunctionFailures, o.throwFunctionFailures)
                && IBusUtils.equal(preserveCharacterTypes, o.preserveCharacterTypes)
                && IBusUtils.equal(preserveNumberTypes, o.preserveNumberTypes)
                && IBusUtils.equal(preserveArrayTypes, o.preserveArrayTypes)
                && IBusUtils.equal(preserveMapTypes, o.preserveMapTypes)
                && IBusUtils.equal(defaultMapType, o.defaultMapType);
    }

    /**
     * Cursor over one parsed function: parameters stays null until createFunction fills it, and
     * index advances as the next methods consume values.
     */
    public static class ParsedFunction {

        private final ParseInternal.StringParser parser;
        final ParseInternal.ValueResolver resolver;
        String name;
        private List<Object> parameters;
        private int index;

        ParsedFunction(ParseInternal.StringParser parser, String name, ParseInternal.ValueResolver resolver) {
            this.parser = parser;
            this.name = name;
            this.resolver = resolver;
        }

        /**
         * Raises the parser's failure, naming this function, when a factory finds the parameters
         * in an unexpected shape.
         */
        public void verify(boolean condition) {
            if (!condition) {
                throw parser.fail("Unexpected function format for \"{0}\"", name);
            }
        }

        public String getName() {
            return name;
        }

        public boolean hasNext() {
            // Requires parameters to be set, so the cursor methods only work during or after
            // createFunction; that is where the registry's factories read them.
            return index < parameters.size();
        }

        @SuppressWarnings("unchecked")
        public <O> O peek() {
            verify(hasNext());
            return (O) parameters.get(index);
        }

        /**
         * Does not move the cursor or verify anything, and stops at the end of the list: with
         * three parameters, index 2 and count 5 return one element.
         */
        public List<Object> peek(int count) {
            List<Object> list = new ArrayList<>();
            for (int i = index; i < index + count && i < parameters.size(); i++) {
                list.add(parameters.get(i));
            }
            return list;
        }

        @SuppressWarnings("unchecked")
        public <O> O next() {
            // The index is advanced before parser.verifyObject runs, so a value that fails
            // verification is still consumed.
            verify(hasNext());
            O next = (O) parameters.get(index++);
            parser.verifyObject(next);
            return next;
        }

        public String nextString() {
            // The type check comes after next() has advanced the cursor.
            Object next = next();
            parser.verify(next instanceof String, next);
            return (String) next;
        }

        public <T, R> Expression<T, R> nextExpression() {
            return parser.asExpression(next());
        }

        @SuppressWarnings("unchecked")
        public <T> ExecutionStatement<T> nextStatement() {
            Object next = next();
            parser.verify(next instanceof ExecutionStatement, next);
            return (ExecutionStatement<T>) next;
        }

        /**
         * Reads the list directly rather than through next(), so symbols and words skip the
         * parser.verifyObject check that other values get.
         */
        public ParsableRegistry.ParsedSymbol nextSymbol() {
            this.verify(this.hasNext());
            Object next = this.parameters.get(this.index++);
            parser.verify(next instanceof ParsableRegistry.ParsedSymbol, next);
            return (ParsableRegistry.ParsedSymbol) next;
        }

        public ParsableRegistry.ParsedWord nextWord() {
            this.verify(this.hasNext());
            Object next = this.parameters.get(this.index++);
            parser.verify(next instanceof ParsableRegistry.ParsedWord, next);
            return (ParsableRegistry.ParsedWord) next;
        }

        public PlaceholderFunction newPlaceholderFunction() {
            // Copies the whole parameter list, including values already consumed, into the
            // placeholder.
            return new PlaceholderFunction(ParsableFunctionFormatter.Advanced.noPrefix(), name, parameters.toArray());
        }

        @SuppressWarnings("unchecked")
        Object createFunction() {
            // Returns null before any resolution, leaving parameters null.
            if (name.equals("unsupported")) {
                return null;
            }
            // Each ParsedFunction may be resolved only once; a second call finds parameters
            // already set.
            IBusUtils.require(parameters == null, () -> "Parameters should be null");

            // For a named call, commas are dropped, so f(a, b) gives [a, COMMA, b] and then [a,
            // b]; with an empty name the commas stay, because the composition branch below checks
            // them itself.
            this.parameters = resolver.createFunctions();
            if (!this.name.isEmpty()) {
                this.parameters.removeAll(Collections.singleton(ParsableRegistry.ParsedSymbol.COMMA));
            }

            // The cache is consulted only after parameters are set, since the key's equality
            // depends on them; a hit returns straight away, without unwrapping or checking
            // leftover parameters.
            Object function = parser.session.references.get(this);
            if (function != null) {
                return function;
            } else if (!this.name.isEmpty()) {
                // The registry lower-cases the name in English, and the factory reads its
                // parameters through this cursor; with no matching factory it returns null.
                function = parser.session.registry.createFunction(this);
            }
            // if we get here and the function is empty, then we expect
            // this to be a composition function.
            else if (this.parameters.isEmpty()) {
                // no statement was found. Return a function which does nothing.
                return Expressions.doNothing();
            } else if (this.parameters.size() == 1) {
                // if we just have a single statement, then just return it
                return this.next();
            } else {
                // Expects an alternating list such as [s1, COMMA, s2, COMMA, s3]: a trailing comma
                // fails because nothing follows it, and two statements with no comma between them
                // fail the nextSymbol type check.
                List<ExecutionStatement<Object>> statements = new ArrayList<>();
                // parameters are statements separated by commas, and this method is responsible
                // for resolving the commas.
                while (this.hasNext()) {
                    statements.add(this.nextStatement());
                    if (this.hasNext()) {
                        Object comma = this.nextSymbol();
                        parser.verify(comma == ParsableRegistry.ParsedSymbol.COMMA && this.hasNext(), comma);
                    }
                }

                function = Expressions.composeStatements(statements);
            }

            // The null check comes after unwrapping, so an unknown name and a factory that returns
            // null both end in the same error.
            function = Expressions.unwrap(function);
            if (function == null) {
                throw parser.fail("Unknown function named \"{0}\"", name);
            } else if (hasNext()) {
                // Factories must consume every parameter; any values left over mean the call had
                // more parameters than the factory accepts.
                throw parser.fail("Function named \"{0}\" contains too many parameters", name);
            }

            I18N.trace("Created function", new Object[] { this });
            // Caches the function only after it has passed both checks, so failed resolutions are
            // never cached.
            parser.session.references.put(this, function);
            return function;
        }

        @Override
        public String toString() {
            return "ParsedFunction [name=" + name + "]";
        }

        @Override
        public int hashCode() {
            // The index is left out, so consuming parameters does not change the hash of a key
            // already held in references.
            return IBusUtils.hashCode(name, parameters);
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            } else if (object == null || getClass() != object.getClass()) {
                return false;
            }
            ParsedFunction o = (ParsedFunction) object;
            return IBusUtils.equal(name, o.name) && IBusUtils.equal(parameters, o.parameters);
        }
    }

    /**
     * Stands in for a function with no behaviour of its own: it evaluates to null, executes
     * nothing, and keeps its name and parameters only so that it can be formatted back.
     */
    public static class PlaceholderFunction extends Expression.AbstractExpression<Object, Object>
            implements ExecutionStatement<Object> {

        private final ParsableFunctionFormatter formatter;
        private final String name;
        private final Object[] parameters;

        protected PlaceholderFunction(ParsableFunctionFormatter formatter, String name, Object... parameters) {
            super();
            this.formatter = formatter;
            this.name = name;
            this.parameters = parameters;
        }

        public String getName() {
            return name;
        }

        @Override
        public PlaceholderFunction unwrap() {
            return this;
        }

        @Override
        public ExecutionStatement<Object> andThen(ExecutionStatement<? super Object>... after) {
            return super.andThen(after);
        }

        @Override
        public ExecutionStatement<Object> andThen(Collection<? extends ExecutionStatement<? super Object>> after) {
            return super.andThen(after);
        }

        @Override
        public Object evaluate(Object object) {
            return null;
        }

        @Override
        public void execute(Object object) {
            // Do nothing
        }

        @Override
        public String format(ParsableFormatter formatter) {
            // The formatter stored at construction builds the function's text form, and the
            // caller's formatter then renders it.
            return this.formatter.function(name, parameters).format(formatter);
        }

        @Override
        public int hashCode() {
            return IBusUtils.hashCode(name, parameters);
        }

        @Override
        public boolean equals(Object object) {
            // The casts are reached only when super.equals returns true, so they depend on it
            // rejecting objects of any other class.
            return super.equals(object) && IBusUtils.equal(name, ((PlaceholderFunction) object).name)
                    && IBusUtils.equal(parameters, ((PlaceholderFunction) object).parameters);
        }
    }

}
