/*
 * Builds a mutable tree of Nobs and compiles it into a ContextSchema. The constructor creates a
 * root ContextMapNob, and every NobParent method delegates to that root, so top-level additions
 * become its children. newObjectSchema instead fills the tree by reflecting over a class's fields,
 * recursing into superclasses, nested map-typed fields and list element types. All nobs share this
 * schema's blankCounter for generated keys, and mapType decides which map nob newGenericNob
 * creates. selectNobs flattens the tree and filters it by select-all path, and build assembles
 * translations, the root node and the statements.
 */
package com.ixravio.careaware.ibus.core.schema.nob;

import com.ixravio.careaware.ibus.core.ContextMap;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.TypedKey;
import com.ixravio.careaware.ibus.core.expression.AbstractQualifier;
import com.ixravio.careaware.ibus.core.expression.ExecutionStatement;
import com.ixravio.careaware.ibus.core.parsable.ParsableFormatter;
import com.ixravio.careaware.ibus.core.schema.ContextSchema;
import com.ixravio.careaware.ibus.core.schema.ValueType;
import com.ixravio.careaware.ibus.core.schema.session.SessionEntry;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Schema NOB in the Schema Nobs management suite; the primary entry point to defining a schema.
 * The newContextMapSchema method creates schemas for context maps and the newObjectSchema method
 * creates schemas from the fields of Java classes.
 */
public class SchemaNob implements NobParent {
    /**
     * Tracks the Nob representing the root context map.
     */
    final ContextMapNob root;
    /**
     * Explicit statements; build appends them after the root's default statements, and
     * clearStatements empties only this list.
     */
    private final List<ExecutionStatement<? super SessionEntry>> statements = IBusUtils.emptyList();
    /**
     * Fixed per schema: CONTEXT_MAP for newContextMapSchema and JAVA_MAP for newObjectSchema;
     * newGenericNob reads it when creating MAP-typed nobs.
     */
    private final ParsableFormatter.MapType mapType;
    /**
     * Stays null unless translations() is called, and is passed to the builder as is.
     */
    private Map<String, Map<String, String>> translations;
    /**
     * Shared by every nob of this schema, so each generated blank key gets a distinct suffix, e.g.
     * node0, node1, node2.
     */
    private int blankCounter;

    /**
     * Create a schema nob for context map schemas.
     */
    public static SchemaNob newContextMapSchema() {
        return new SchemaNob(ParsableFormatter.MapType.CONTEXT_MAP);
    }

    /**
     * Create a schema nob for schemas from Java classes.
     */
    public static SchemaNob newObjectSchema(Class<?> klass) {
        SchemaNob schema = new SchemaNob(ParsableFormatter.MapType.JAVA_MAP);
        // A fresh stack tracks the classes currently being expanded, for cycle detection in
        // addObjectNobs.
        addObjectNobs(schema, klass, new LinkedList<Class<?>>());
        return schema;
    }

    private SchemaNob(ParsableFormatter.MapType mapType) {
        this.mapType = mapType;
        // While this constructor runs, root is still null, which is how convertKey recognizes the
        // root nob (null key) and gives it an empty key.
        this.root = new ContextMapNob(this, null, null).clearDefaultStatements();
    }

    /**
     * Add an execution statement (i.e. monitor) for this schema.
     */
    public SchemaNob addStatement(ExecutionStatement<? super SessionEntry> statement) {
        statements.add(statement);
        return this;
    }

    /**
     * Clears any execution statements previously set for this schema.
     */
    public SchemaNob clearStatements() {
        statements.clear();
        return this;
    }

    /**
     * Set the translations map to use for localizing text display in this schema.
     */
    public SchemaNob translations(Map<String, Map<String, String>> translations) {
        this.translations = translations;
        return this;
    }

    /**
     * Build and return the {@link ContextSchema} representing this schema.
     */
    public ContextSchema build() {
        // Each call rebuilds the whole schema from the current nob tree; the root's default
        // statements come first, then those added through addStatement.
        return new ContextSchema.Builder()
                .translations(this.translations)
                .root(root.buildNode())
                .statements(root.buildDefaultStatements())
                .addStatements(statements)
                .build();
    }

    /**
     * Select a single Nob (at most) by absolute path.
     * @param <S> The type of the requested Nob.
     * @return The matching Nob or null if no path could be resolved.
     * @throws IllegalArgumentException When multiple Nobs are matched by this selection.
     * @see #selectNobs(String)
     */
    @SuppressWarnings("unchecked")
    public <S extends Nob> S selectNob(String selectionPath) {
        List<Nob> nobs = selectNobs(selectionPath);
        // Zero matches yields null, one yields that nob, and more than one is an error rather than
        // an arbitrary pick.
        if (nobs.size() > 1) {
            throw new IllegalArgumentException(
                    "Found " + nobs.size() + " for selection path \"" + selectionPath + "\".");
        }
        return nobs.size() == 1 ? (S) nobs.get(0) : null;
    }

    /**
     * Select multiple Nobs by absolute path.
     * @return The Nobs matching the selection. If no selection rules match, an empty list will be returned.
     * @throws IllegalArgumentException When the selection path is malformed.
     * @see #selectNob(String)
     * 
     */
    public List<Nob> selectNobs(final String selectionPath) {
        // Accepts paths such as "/a/b"; rejects "/", "a/b", "/a//b" and "/a/", which also
        // guarantees that split yields no empty levels.
        if (selectionPath.length() < 2
                || selectionPath.charAt(0) != '/'
                || selectionPath.contains("//")
                || selectionPath.endsWith("/")) {
            throw new IllegalArgumentException("The selection path \"" + selectionPath + "\" is invalid.");
        }

        // Build the list of all Nobs to search
        List<Nob> allNobs = new ArrayList<Nob>();
        // Depth-first flattening that includes the root itself, so every nob in the tree is a
        // candidate.
        addAllDescendants(allNobs, Arrays.asList(root));

        // Assemble answer queries
        List<Nob> result = new ArrayList<Nob>();
        // The levels are only used to test whether the last one is the "#" wildcard.
        List<String> levels = IBusUtils.asList(selectionPath.substring(1).split("/"));
        // A trailing "#" level selects every Nob whose path starts with the preceding levels
        if (levels.get(levels.size() - 1).equals("#")) {
            // Drops the trailing "/#": for "/net/#" the prefix is "/net", which matches "/net" and
            // "/net/port" but not "/network", because of the "/" added in the check below.
            final String prefix = selectionPath.substring(0, selectionPath.length() - 2);
            result.addAll(new AbstractQualifier<Nob>() {
                @Override
                public boolean apply(Nob nob) {
                    String path = nob.getSelectAllPath();
                    return path.equals(prefix) || path.startsWith(prefix + "/");
                }
            }.filter(allNobs));

        } else {
            result.addAll(new AbstractQualifier<Nob>() {
                @Override
                public boolean apply(Nob nob) {
                    // Without a trailing "#", only an exact path match counts; no other level acts
                    // as a wildcard.
                    return nob.getSelectAllPath().equals(selectionPath);
                }
            }.filter(allNobs));
        }
        return result;
    }

    /**
     * This and the following overrides forward to root, so anything added directly on the schema
     * lands at the top level of the root context map.
     */
    @Override
    public GroupNob addGroup(String label) {
        return root.addGroup(label);
    }

    @Override
    public LabelNob addLabel(String label) {
        return root.addLabel(label);
    }

    @Override
    public LabelNob addSpacer() {
        return root.addSpacer();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <V extends ValueNob<?>> V addGenericValue(ValueType type, String label, TypedKey<?> key) {
        return root.addGenericValue(type, label, key);
    }

    @Override
    public StringNob addString(String label, TypedKey<String> key) {
        return root.addString(label, key);
    }

    @Override
    public BooleanNob addBoolean(String label, TypedKey<Boolean> key) {
        return root.addBoolean(label, key);
    }

    @Override
    public IntegerNob addInteger(String label, TypedKey<Integer> key) {
        return root.addInteger(label, key);
    }

    @Override
    public LongNob addLong(String label, TypedKey<Long> key) {
        return root.addLong(label, key);
    }

    @Override
    public DoubleNob addDouble(String label, TypedKey<Double> key) {
        return root.addDouble(label, key);
    }

    @Override
    public ByteArrayNob addByteArray(String label, TypedKey<byte[]> key) {
        return root.addByteArray(label, key);
    }

    @Override
    public ContextMapNob addContextMap(String label, TypedKey<ContextMap> key) {
        return root.addContextMap(label, key);
    }

    @Override
    public ListOfStringsNob addListOfStrings(String label, TypedKey<List<String>> key) {
        return root.addListOfStrings(label, key);
    }

    @Override
    public ListOfContextMapsNob addListOfContextMaps(String label, TypedKey<List<ContextMap>> key) {
        return root.addListOfContextMaps(label, key);
    }

    @Override
    public <O> ListNob<O> addListOf(ValueType elementType, String label, TypedKey<List<O>> key) {
        return root.addListOf(elementType, label, key);
    }

    @Override
    public IntegerNob addRange(String label, TypedKey<Integer> key, int min, int max) {
        return root.addRange(label, key, min, max);
    }

    @Override
    public LongNob addRange(String label, TypedKey<Long> key, long min, long max) {
        return root.addRange(label, key, min, max);
    }

    @Override
    public DoubleNob addRange(String label, TypedKey<Double> key, double min, double max) {
        return root.addRange(label, key, min, max);
    }

    @Override
    public LongNob addTimeDuration(String label, TypedKey<Long> key, TimeUnit unit) {
        return root.addTimeDuration(label, key, unit);
    }

    @Override
    public StringNob addPassword(String label, TypedKey<String> key) {
        return root.addPassword(label, key);
    }

    @Override
    public StringNob addHyperlink(String label, String url) {
        return root.addHyperlink(label, url);
    }

    @Override
    public IntegerNob addNetworkPort(String label, TypedKey<Integer> key) {
        return root.addNetworkPort(label, key);
    }

    @Override
    public StringNob addNetworkAddress(String label, TypedKey<String> key) {
        return root.addNetworkAddress(label, key);
    }

    @Override
    public StringNob addEmailAddress(String label, TypedKey<String> key) {
        return root.addEmailAddress(label, key);
    }

    @Override
    public <C> StringNob addBinding(Class<C> klass, Class<? extends C> implementationClass) {
        return root.addBinding(klass, implementationClass);
    }

    @Override
    public <C> StringNob addNamedBinding(Class<C> klass, String name, Class<? extends C> implementationClass) {
        return root.addNamedBinding(klass, name, implementationClass);
    }

    @Override
    public boolean addNob(Nob nob) {
        return root.addNob(nob);
    }

    @Override
    public boolean removeNob(Nob nob) {
        return root.removeNob(nob);
    }

    @Override
    public String toString() {
        // Triggers a full build() on every call, so it reflects the current state of the tree.
        return "SchemaNob [schema=" + build().toString() + "]";
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    ContextMapNob newContextMapNob(String pathPrefix, String label, TypedKey<?> key) {
        // The label is applied after construction, through the nob's fluent label setter.
        return new ContextMapNob(this, pathPrefix, (TypedKey) key).label(label);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    <N extends InternalNob.AbstractNob<?>> N newGenericNob(ValueType type, String pathPrefix, String label, TypedKey<?> key) {
        IBusUtils.requireNotEmpty(type, "valueType");
        InternalNob.AbstractNob<?> nob;
        // Known scalar types get their dedicated nob class; MAP and LIST are resolved below, and
        // any other type falls back to GenericValueNob.
        if (type == ValueType.STRING) {
            nob = new StringNob(this, pathPrefix, (TypedKey) key);
        } else if (type == ValueType.BOOLEAN) {
            nob = new BooleanNob(this, pathPrefix, (TypedKey) key);
        } else if (type == ValueType.INTEGER) {
            nob = new IntegerNob(this, pathPrefix, (TypedKey) key);
        } else if (type == ValueType.LONG) {
            nob = new LongNob(this, pathPrefix, (TypedKey) key);
        } else if (type == ValueType.DOUBLE) {
            nob = new DoubleNob(this, pathPrefix, (TypedKey) key);
        } else if (type == ValueType.BYTE_ARRAY) {
            nob = new ByteArrayNob(this, pathPrefix, (TypedKey) key);
        } else if (type == ValueType.MAP) {
            // For the same MAP type, context-map schemas get a ContextMapNob and object schemas
            // get a GenericMapNob.
            if (mapType == ParsableFormatter.MapType.CONTEXT_MAP) {
                nob = new ContextMapNob(this, pathPrefix, (TypedKey) key);
            } else {
                nob = new InternalNob.GenericMapNob<>(this, type, pathPrefix, key);
            }
        } else if (type == ValueType.LIST) {
            // Lists are created without an element type; in object schemas, handleGenericsType
            // sets it afterwards through defineElementType.
            nob = new InternalNob.GenericListNob<>(this, pathPrefix, key);
        } else {
            nob = new InternalNob.GenericValueNob<>(this, type, pathPrefix, key);
        }
        return (N) nob.label(label);
    }

    <T> TypedKey<T> createBlankKey(String prefix) {
        // Post-increment, so the first blank key of a schema ends in node0 and later ones count
        // upward.
        return TypedKey.<T>of("blank:" + prefix + ":node" + blankCounter++);
    }

    /**
     * Produces a key based on the valueType and node. A node without a key
     * gets a generated blank key.
     */
    String convertKey(ValueType type, TypedKey<?> key) {
        if (key == null && root == null) {
            // The root context map nob itself is being created
            return "";
        }
        // For a keyless STRING nob whose counter is 3, the result is "blank:string:node3";
        // Locale.ENGLISH keeps the lowercasing independent of the default locale.
        return key != null ? key.getKey() : createBlankKey(type.name().toLowerCase(Locale.ENGLISH)).getKey();
    }

    //******************************
    // Support for Object Schemas
    //******************************

    private static void addAllDescendants(Collection<Nob> list,
            Collection<? extends InternalNob.AbstractNob<?>> nobs) {
        // Pre-order traversal: each nob is added before its children, so results keep tree order.
        for (InternalNob.AbstractNob<?> nob : nobs) {
            list.add(nob);
            addAllDescendants(list, nob.childNobs);
        }
    }

    /**
     * Maps a lowercased word section to its fixed display form, overriding the normal
     * capitalization in getLabelDisplay.
     */
    private static final Map<String, String> LABEL_DISPLAY_DICTIONARY = IBusUtils.emptyMap();
    static {
        LABEL_DISPLAY_DICTIONARY.put("id", "ID");
        LABEL_DISPLAY_DICTIONARY.put("ids", "IDs");
        LABEL_DISPLAY_DICTIONARY.put("ibus", "iBus");
        LABEL_DISPLAY_DICTIONARY.put("ip", "IP");
        LABEL_DISPLAY_DICTIONARY.put("mac", "MAC");
    }

    private static void addObjectNobs(NobParent parent, Class<?> klass, Deque<Class<?>> stack) {
        // A superclass chain ends in Object or null, so either case stops the recursion without
        // adding nobs.
        if (klass == null || klass == Object.class) {
            return;
        } else if (stack.contains(klass)) {
            throw new IllegalArgumentException("Cannot create schemas for self-referencing class structures: " + klass);
        }
        stack.push(klass);
        // Superclass fields are added first, so inherited fields precede the class's own fields in
        // the schema.
        addObjectNobs(parent, klass.getSuperclass(), stack);
        for (Field field : klass.getDeclaredFields()) {
            int mods = field.getModifiers();
            // Static and transient fields are not part of the schema.
            if (Modifier.isStatic(mods) || Modifier.isTransient(mods)) {
                continue;
            }
            Type type = field.getGenericType();
            ValueType valueType = getTypeByClass(type);
            // List and map labels capitalize every word; other labels capitalize only the first.
            String label = getLabelDisplay(field.getName(), valueType == ValueType.LIST || valueType == ValueType.MAP);
            // The field name is used directly as the key, so the schema's keys match the object's
            // field names.
            ValueNob<?> child = parent.addGenericValue(
                    valueType,
                    label,
                    TypedKey.of(field.getName()));
            handleGenericsType(child, type, field, stack);
        }
        // Popping after all fields are added lets the same class appear again on another branch.
        stack.pop();
    }

    private static void handleGenericsType(ValueNob<?> nob, Type type, Field field, Deque<Class<?>> stack) {
        // Lists recurse into their element type, so nested lists and lists of objects are
        // described all the way down.
        if (nob instanceof ListNob) {
            ListNob<?> list = (ListNob<?>) nob;
            // An array's component type, or else the first type argument, sets the element type,
            // e.g. String for String[] or List<String>.
            Type elementType = type instanceof Class ? ((Class<?>) type).getComponentType()
                    : ((ParameterizedType) type).getActualTypeArguments()[0];
            ValueType valueType = getTypeByClass(elementType);
            list.defineElementType(valueType);
            handleGenericsType(list.elementNob(), elementType, field, stack);
        } else if (nob.getValueType() == ValueType.MAP) {
            // A map-typed field is expanded like a nested object, adding its class's fields under
            // this nob and sharing the same cycle-detection stack.
            addObjectNobs((NobParent) nob, type instanceof Class ? (Class<?>) type
                    : (Class<?>) ((ParameterizedType) type).getRawType(), stack);
        }
    }

    private static ValueType getTypeByClass(Type type) {
        // For a parameterized type such as List<String>, the raw class List decides the ValueType.
        Class<?> klass = type instanceof Class ? (Class<?>) type : (Class<?>) ((ParameterizedType) type).getRawType();
        return ValueType.getTypeByClass(klass);
    }

    static String getLabelDisplay(String string, boolean upperCase) {
        StringBuilder b = new StringBuilder();
        // Splits before each uppercase letter, e.g. "macAddress" becomes "mac" and "Address".
        for (String section : string.split("(?=\\p{Lu})")) {
            String lower = section.toLowerCase(Locale.ENGLISH);
            // With upperCase false, "macAddress" becomes "MAC address"; with upperCase true,
            // "deviceIds" becomes "Device IDs".
            String display = LABEL_DISPLAY_DICTIONARY.get(lower);
            if (display != null) {
                b.append(display);
            } else if (b.length() == 0 || upperCase) {
                // The first section is always capitalized, so "portNumber" becomes "Port number"
                // even when upperCase is false.
                b.append(Character.toUpperCase(lower.charAt(0)) + lower.substring(1));
            } else {
                b.append(lower);
            }
            b.append(" ");
        }
        // Trimming removes the separator space appended after the last section.
        return b.toString().trim();
    }

}
