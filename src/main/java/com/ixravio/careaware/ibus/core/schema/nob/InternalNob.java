package com.ixravio.careaware.ibus.core.schema.nob;

import com.ixravio.careaware.ibus.core.ContextMap;
import com.ixravio.careaware.ibus.core.TypedKey;
import com.ixravio.careaware.ibus.core.expression.ComparableExpression;
import com.ixravio.careaware.ibus.core.expression.ExecutionStatement;
import com.ixravio.careaware.ibus.core.expression.Expression;
import com.ixravio.careaware.ibus.core.expression.Expressions;
import com.ixravio.careaware.ibus.core.expression.ListExpression;
import com.ixravio.careaware.ibus.core.expression.MapExpression;
import com.ixravio.careaware.ibus.core.expression.Operator;
import com.ixravio.careaware.ibus.core.expression.StringExpression;
import com.ixravio.careaware.ibus.core.schema.NodeAttributes;
import com.ixravio.careaware.ibus.core.schema.SchemaExpressions;
import com.ixravio.careaware.ibus.core.schema.SchemaNode;
import com.ixravio.careaware.ibus.core.schema.ValueType;
import com.ixravio.careaware.ibus.core.schema.session.SessionEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Internally scoped base classes and helpers of the nobs.
 */
public final class InternalNob {

    private InternalNob() {}

    /**
     * The key of a list's single element nob; it is the "*" level of the list's select-all path.
     */
    private static final TypedKey<Object> ELEMENT_KEY = TypedKey.of("*");

    private static final String IP_ADDRESS = "((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)"
            + "|[0-9a-fA-F]{0,4}(:[0-9a-fA-F]{0,4}){2,7}";
    private static final String EMAIL_ADDRESS = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";

    /**
     * The base of all nobs. A nob knows its key and paths, its display and attribute settings, its child nobs and the
     * statements it adds to the schema.
     *
     * @param <N> The concrete nob class, returned by the chained setters.
     */
    public abstract static class AbstractNob<N extends AbstractNob<N>> implements Nob {

        protected final SchemaNob schema;
        private final ValueType valueType;
        private final String key;
        private final String selectAllPath;
        private final String selectThisPath;
        List<AbstractNob<?>> childNobs = new ArrayList<>();
        private final List<ExecutionStatement<? super SessionEntry>> defaultStatements = new ArrayList<>();
        private final List<ExecutionStatement<? super SessionEntry>> statements = new ArrayList<>();
        private String label;
        private String tooltip;
        private ContextMap attributes;

        /**
         * A null path prefix makes this the root, whose key and paths are "". Otherwise the paths are the prefix, "/"
         * and the key; the select-this path has "." in place of each "*" list level, as in "/list/./x".
         */
        protected AbstractNob(SchemaNob schema, ValueType valueType, String pathPrefix, TypedKey<?> key) {
            this.schema = schema;
            this.valueType = valueType;
            this.key = schema.convertKey(valueType, key);
            this.selectAllPath = pathPrefix == null ? "" : pathPrefix + "/" + this.key;
            this.selectThisPath = selectAllPath.replaceAll("/\\*(?=/|$)", "/.");
        }

        @SuppressWarnings("unchecked")
        private N self() {
            return (N) this;
        }

        @Override
        public SchemaNob getSchema() {
            return schema;
        }

        @Override
        public ValueType getValueType() {
            return valueType;
        }

        @Override
        public String getSelectAllPath() {
            return selectAllPath;
        }

        @Override
        public String getSelectThisPath() {
            return selectThisPath;
        }

        @Override
        public N label(String label) {
            this.label = label;
            return self();
        }

        @Override
        public N tooltip(String tooltip) {
            this.tooltip = tooltip;
            return self();
        }

        @Override
        public <C> N attribute(TypedKey<C> key, C value) {
            attributes = ContextMap.newBuilder(attributes).put(key, value).build();
            return self();
        }

        @Override
        public N attributes(ContextMap attributes) {
            this.attributes = attributes;
            return self();
        }

        @Override
        public N addAttributes(ContextMap attributes) {
            this.attributes = ContextMap.newBuilder(this.attributes).putAll(attributes).build();
            return self();
        }

        @Override
        public Expression<SessionEntry, SessionEntry> thisEntry() {
            return SchemaExpressions.selectEntry(selectThisPath);
        }

        @Override
        public ListExpression<SessionEntry, SessionEntry> allEntries() {
            return SchemaExpressions.selectEntries(selectAllPath);
        }

        @Override
        public N clearDefaultStatements() {
            defaultStatements.clear();
            return self();
        }

        @Override
        @SuppressWarnings("unchecked")
        public N forEach(ExecutionStatement<? super SessionEntry>... statements) {
            this.statements.addAll(Arrays.asList(statements));
            return self();
        }

        /**
         * Adds the nob's built-in rules, the ones {@link #clearDefaultStatements()} removes.
         */
        @SuppressWarnings("unchecked")
        protected N addDefaultStatements(ExecutionStatement<? super SessionEntry>... statements) {
            defaultStatements.addAll(Arrays.asList(statements));
            return self();
        }

        /**
         * Appends the child unless it is already one, and returns it.
         */
        protected <C extends Nob> C addChild(C child) {
            if (!childNobs.contains(child)) {
                childNobs.add((AbstractNob<?>) child);
            }
            return child;
        }

        /**
         * Adds an existing nob; false if it is not an AbstractNob or already a child.
         */
        protected boolean addNob(Nob nob) {
            if (!(nob instanceof AbstractNob) || childNobs.contains(nob)) {
                return false;
            }
            return childNobs.add((AbstractNob<?>) nob);
        }

        SchemaNode buildNode() {
            List<SchemaNode> childNodes = new ArrayList<>(childNobs.size());
            for (AbstractNob<?> child : childNobs) {
                childNodes.add(child.buildNode());
            }
            return new SchemaNode.Builder()
                    .valueType(valueType)
                    .key(key)
                    .path(selectAllPath)
                    .childNodes(childNodes)
                    .attributes(attributes)
                    .build();
        }

        /**
         * In pre-order, one statement per nob that runs its label, tooltip, default and caller statements on all of
         * its entries; a nob without any yields none.
         */
        List<ExecutionStatement<? super SessionEntry>> buildDefaultStatements() {
            List<ExecutionStatement<? super SessionEntry>> own = new ArrayList<>();
            if (label != null) {
                own.add(SchemaExpressions.setLabel(Expressions.constant(label)));
            }
            if (tooltip != null) {
                own.add(SchemaExpressions.setTooltip(Expressions.constant(tooltip)));
            }
            own.addAll(defaultStatements);
            own.addAll(statements);
            List<ExecutionStatement<? super SessionEntry>> result = new ArrayList<>();
            if (!own.isEmpty()) {
                result.add(allEntries().forEach(own));
            }
            for (AbstractNob<?> child : childNobs) {
                result.addAll(child.buildDefaultStatements());
            }
            return result;
        }
    }

    /**
     * The base of the nobs that hold a value.
     */
    public abstract static class AbstractValueNob<R, N extends AbstractValueNob<R, N>> extends AbstractNob<N>
            implements ValueNob<R> {

        protected AbstractValueNob(SchemaNob schema, ValueType valueType, String pathPrefix, TypedKey<?> key) {
            super(schema, valueType, pathPrefix, key);
        }

        @Override
        public Expression<SessionEntry, R> thisOutput() {
            return thisEntry().andThen(SchemaExpressions.<R>getOutput());
        }

        @Override
        public ListExpression<SessionEntry, R> allOutput() {
            return allEntries().map(SchemaExpressions.<R>getOutput());
        }
    }

    /**
     * The base of the nobs whose value is comparable and entered as text.
     */
    public abstract static class AbstractComparableNob<R, N extends AbstractComparableNob<R, N>>
            extends AbstractValueNob<R, N> implements ComparableNob<R> {

        private Map<Object, String> displayMapping;

        protected AbstractComparableNob(SchemaNob schema, ValueType valueType, String pathPrefix, TypedKey<?> key) {
            super(schema, valueType, pathPrefix, key);
        }

        @Override
        @SuppressWarnings("unchecked")
        public ComparableExpression<SessionEntry, R> thisOutput() {
            return super.thisOutput().asComparable();
        }

        @Override
        @SuppressWarnings("unchecked")
        public StringExpression<SessionEntry> thisInput() {
            return thisEntry().andThen(SchemaExpressions.<String>getInput()).asString();
        }

        @Override
        @SuppressWarnings("unchecked")
        public ListExpression<SessionEntry, String> allInput() {
            return thisEntry().andThen(SchemaExpressions.<String>getInputOptions()).asList();
        }

        /**
         * The first call adds the display mapping statement; later calls add to the same mapping.
         */
        @Override
        @SuppressWarnings("unchecked")
        public N displayAs(R value, String display) {
            if (displayMapping == null) {
                displayMapping = new LinkedHashMap<>();
                forEach(SchemaExpressions.setDisplayMapping(Expressions.constant(displayMapping)));
            }
            displayMapping.put(value, display);
            return (N) this;
        }
    }

    /**
     * The base of the list nobs. A list has exactly one child, its element nob, keyed "*".
     */
    public abstract static class AbstractListNob<O, N extends AbstractListNob<O, N>>
            extends AbstractValueNob<List<O>, N> implements ListNob<O> {

        protected AbstractListNob(SchemaNob schema, String pathPrefix, TypedKey<?> key) {
            super(schema, ValueType.LIST, pathPrefix, key);
        }

        @Override
        @SuppressWarnings("unchecked")
        public ListExpression<SessionEntry, O> thisOutput() {
            return super.thisOutput().asList();
        }

        /**
         * Replaces the element nob with a new one of the given type; a MAP element is a ContextMapNob.
         */
        @Override
        public void defineElementType(ValueType elementType) {
            childNobs.clear();
            childNobs.add(elementType == ValueType.MAP
                    ? schema.newContextMapNob(getSelectAllPath(), null, ELEMENT_KEY)
                    : schema.newGenericNob(elementType, getSelectAllPath(), null, ELEMENT_KEY));
        }

        @Override
        @SuppressWarnings("unchecked")
        public <V extends ValueNob<O>> V elementNob() {
            return childNobs.isEmpty() ? null : (V) childNobs.get(0);
        }
    }

    /**
     * The base of the map nobs: a value nob that is also a parent of nobs, keyed under its own path. Its children
     * are added the way a group adds them, by a group that shares its list of children and its path.
     */
    public abstract static class AbstractMapNob<R, N extends AbstractMapNob<R, N>> extends AbstractValueNob<R, N>
            implements MapNob<R> {

        private final GroupNob contents;

        protected AbstractMapNob(SchemaNob schema, ValueType valueType, String pathPrefix, TypedKey<?> key) {
            super(schema, valueType, pathPrefix, key);
            contents = new GroupNob(schema, getSelectAllPath());
            childNobs = contents.childNobs;
        }

        @Override
        @SuppressWarnings("unchecked")
        public MapExpression<SessionEntry, R> thisOutput() {
            return super.thisOutput().asMap();
        }

        @Override
        public GroupNob addGroup(String label) {
            return contents.addGroup(label);
        }

        @Override
        public LabelNob addLabel(String label) {
            return contents.addLabel(label);
        }

        @Override
        public LabelNob addSpacer() {
            return contents.addSpacer();
        }

        @Override
        public <V extends ValueNob<?>> V addGenericValue(ValueType type, String label, TypedKey<?> key) {
            return contents.addGenericValue(type, label, key);
        }

        @Override
        public StringNob addString(String label, TypedKey<String> key) {
            return contents.addString(label, key);
        }

        @Override
        public BooleanNob addBoolean(String label, TypedKey<Boolean> key) {
            return contents.addBoolean(label, key);
        }

        @Override
        public IntegerNob addInteger(String label, TypedKey<Integer> key) {
            return contents.addInteger(label, key);
        }

        @Override
        public LongNob addLong(String label, TypedKey<Long> key) {
            return contents.addLong(label, key);
        }

        @Override
        public DoubleNob addDouble(String label, TypedKey<Double> key) {
            return contents.addDouble(label, key);
        }

        @Override
        public ByteArrayNob addByteArray(String label, TypedKey<byte[]> key) {
            return contents.addByteArray(label, key);
        }

        @Override
        public ContextMapNob addContextMap(String label, TypedKey<ContextMap> key) {
            return contents.addContextMap(label, key);
        }

        @Override
        public <O> ListNob<O> addListOf(ValueType elementType, String label, TypedKey<List<O>> key) {
            return contents.addListOf(elementType, label, key);
        }

        @Override
        public ListOfStringsNob addListOfStrings(String label, TypedKey<List<String>> key) {
            return contents.addListOfStrings(label, key);
        }

        @Override
        public ListOfContextMapsNob addListOfContextMaps(String label, TypedKey<List<ContextMap>> key) {
            return contents.addListOfContextMaps(label, key);
        }

        @Override
        public IntegerNob addRange(String label, TypedKey<Integer> key, int min, int max) {
            return contents.addRange(label, key, min, max);
        }

        @Override
        public LongNob addRange(String label, TypedKey<Long> key, long min, long max) {
            return contents.addRange(label, key, min, max);
        }

        @Override
        public DoubleNob addRange(String label, TypedKey<Double> key, double min, double max) {
            return contents.addRange(label, key, min, max);
        }

        @Override
        public LongNob addTimeDuration(String label, TypedKey<Long> key, TimeUnit unit) {
            return contents.addTimeDuration(label, key, unit);
        }

        @Override
        public StringNob addPassword(String label, TypedKey<String> key) {
            return contents.addPassword(label, key);
        }

        @Override
        public StringNob addHyperlink(String label, String url) {
            return contents.addHyperlink(label, url);
        }

        @Override
        public IntegerNob addNetworkPort(String label, TypedKey<Integer> key) {
            return contents.addNetworkPort(label, key);
        }

        @Override
        public StringNob addNetworkAddress(String label, TypedKey<String> key) {
            return contents.addNetworkAddress(label, key);
        }

        @Override
        public StringNob addEmailAddress(String label, TypedKey<String> key) {
            return contents.addEmailAddress(label, key);
        }

        @Override
        public <C> StringNob addBinding(Class<C> klass, Class<? extends C> implementationClass) {
            return contents.addBinding(klass, implementationClass);
        }

        @Override
        public <C> StringNob addNamedBinding(Class<C> klass, String name, Class<? extends C> implementationClass) {
            return contents.addNamedBinding(klass, name, implementationClass);
        }

        @Override
        public boolean addNob(Nob nob) {
            return contents.addNob(nob);
        }

        @Override
        public boolean removeNob(Nob nob) {
            return contents.removeNob(nob);
        }
    }

    /**
     * A nob for the value types without a nob class of their own (BYTE, SHORT, FLOAT and CHARACTER).
     */
    public static class GenericValueNob<R> extends AbstractValueNob<R, GenericValueNob<R>> {
        GenericValueNob(SchemaNob schema, ValueType valueType, String pathPrefix, TypedKey<?> key) {
            super(schema, valueType, pathPrefix, key);
        }
    }

    /**
     * A list nob whose element type is set with {@link #defineElementType(ValueType)}.
     */
    public static class GenericListNob<O> extends AbstractListNob<O, GenericListNob<O>> {
        GenericListNob(SchemaNob schema, String pathPrefix, TypedKey<?> key) {
            super(schema, pathPrefix, key);
        }
    }

    /**
     * A map nob of an object schema.
     */
    public static class GenericMapNob<R> extends AbstractMapNob<R, GenericMapNob<R>> {
        GenericMapNob(SchemaNob schema, ValueType valueType, String pathPrefix, TypedKey<?> key) {
            super(schema, valueType, pathPrefix, key);
        }
    }

    static GroupNob addGroup(SchemaNob schema, String pathPrefix, String label) {
        return new GroupNob(schema, pathPrefix).label(label);
    }

    /**
     * A null label gives a spacer.
     */
    static LabelNob addLabel(SchemaNob schema, String pathPrefix, String label) {
        return new LabelNob(schema, pathPrefix).label(label);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    static <O> ListNob<O> newListNob(ValueType elementType, SchemaNob schema, String pathPrefix, String label,
            TypedKey<List<O>> key) {
        AbstractListNob<?, ?> nob;
        if (elementType == ValueType.STRING) {
            nob = new ListOfStringsNob(schema, pathPrefix, (TypedKey) key);
        } else if (elementType == ValueType.MAP) {
            nob = new ListOfContextMapsNob(schema, pathPrefix, (TypedKey) key);
        } else {
            nob = new GenericListNob<O>(schema, pathPrefix, key);
            nob.defineElementType(elementType);
        }
        return (ListNob<O>) nob.label(label);
    }

    static IntegerNob addRange(IntegerNob nob, int min, int max) {
        return restrict(nob, min, max);
    }

    static LongNob addRange(LongNob nob, long min, long max) {
        return restrict(nob, min, max);
    }

    static DoubleNob addRange(DoubleNob nob, double min, double max) {
        return restrict(nob, min, max);
    }

    /**
     * An input outside [min, max] marks the entry as an error and gives a null output. The test reads the input, not
     * the output, so nulling the output does not change it on the next pass.
     */
    private static <N extends AbstractComparableNob<?, N>> N restrict(N nob, Object min, Object max) {
        Expression<SessionEntry, Object> value = nob.getValueType().converter(SchemaExpressions.getInput());
        return nob.addDefaultStatements(Expressions.when(Expressions.or(
                Expressions.booleanOperator(value, Operator.LESS_THAN, Expressions.constant(min)),
                Expressions.booleanOperator(value, Operator.GREATER_THAN, Expressions.constant(max))))
                .then(SchemaExpressions.error(), SchemaExpressions.convertOutputToNull()));
    }

    static LongNob addTimeDuration(LongNob nob, TimeUnit unit) {
        return nob.attribute(NodeAttributes.TYPE_TIME_DURATION, unit);
    }

    static StringNob addPassword(StringNob nob) {
        return nob.attribute(NodeAttributes.TYPE_PASSWORD, true);
    }

    /**
     * A read-only string whose input is the url; its blank key must not reach the output, so the output is null.
     */
    static StringNob newHyperlinkNob(SchemaNob schema, String pathPrefix, String label, String url) {
        StringNob nob = schema.newGenericNob(ValueType.STRING, pathPrefix, label, null);
        return nob.attribute(NodeAttributes.TYPE_HYPERLINK, true).addDefaultStatements(
                SchemaExpressions.setInput(url), SchemaExpressions.readOnly(), SchemaExpressions.convertOutputToNull());
    }

    static IntegerNob addNetworkPort(IntegerNob nob) {
        return addRange(nob, 0, 65535);
    }

    static StringNob addNetworkAddress(StringNob nob) {
        return flagUnless(nob, IP_ADDRESS);
    }

    static StringNob addEmailAddress(StringNob nob) {
        return flagUnless(nob, EMAIL_ADDRESS);
    }

    /**
     * Marks the entry as an error when its output is not empty and does not match the pattern.
     */
    @SuppressWarnings("unchecked")
    private static StringNob flagUnless(StringNob nob, String pattern) {
        StringExpression<SessionEntry> output = SchemaExpressions.<String>getOutput().asString();
        return nob.addDefaultStatements(SchemaExpressions.setError(Expressions.and(output.notEmpty(),
                Expressions.not(Expressions.booleanOperator(output, Operator.MATCH, Expressions.constant(pattern))))));
    }

    /**
     * A string keyed by the binding name whose input defaults to the implementation class name.
     */
    static StringNob newBindingNob(SchemaNob schema, String pathPrefix, String name, Class<?> implementationClass) {
        StringNob nob = schema.newGenericNob(ValueType.STRING, pathPrefix, name, TypedKey.<String>of(name));
        return nob.addDefaultStatements(Expressions.when(SchemaExpressions.<String>getInput().asString().isEmpty())
                .then(SchemaExpressions.setInput(implementationClass.getName())));
    }
}
