package com.ixravio.careaware.ibus.core.parsable;

import com.ixravio.careaware.ibus.core.ContextMap;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.expression.Expressions;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Formatter that can be used to format iBus objects into a string that can be parsed and reconstructed by iBus into a new
 * equivalent object.
 * 
 * @see ParserSession
 *
 */
public class ParsableFormatter {

    /**
     * The default formatter
     */
    public static final ParsableFormatter DEFAULT = new Builder().build();

    /**
     * The user friendly formatter, meant for user consumption. While this result is still parsable, it is not as safe as
     * {@link #JSON}.
     */
    public static final ParsableFormatter USER_FRIENDLY = new Builder().whitespace(Whitespace.MULTI).wrapConstants(false)
            .notation(Notation.INFIX).build();

    /**
     * The stateless formatter, meant for things like JSON. This will drop all character data types and go straight to
     * default parsing rules (number, string, boolean, array, map).
     */
    public static final ParsableFormatter JSON = new Builder().eraseAllTypes().whitespace(Whitespace.NONE)
            .allowUnsupported(false).allowParsable(false).build();

    /**
     * Options available for {@link ParsableFormatter#defaultMapType}
     *
     */
    public static enum MapType {
        /**
         * java.util.{@link Map}
         */
        JAVA_MAP,
        /**
         * {@link ContextMap}
         */
        CONTEXT_MAP;
    }

    /**
     * Available options for {@link ParsableFormatter#notation}.
     *
     */
    public static enum Notation {
        /**
         * Prefix notation: Operators / Functions are listed before operand values
         */
        PREFIX,
        /**
         * Infix notation: Operators / Functions are listed between operand values
         */
        INFIX;
    }

    /**
     * Available options for {@link ParsableFormatter#whitespace}.
     *
     */
    public static enum Whitespace {
        /**
         * Will not allow whitespace, except in certain circumstances were expected to disambiguate terms.
         */
        NONE,
        /**
         * Will allow whitespace in all locations that are allowed. Does not allow extra repeats of space (only 1 unit of
         * space per potential location).
         */
        SINGLE,
        /**
         * Allows multiple repeats of whitespace and new lines. This makes the most multi line results.
         */
        MULTI;
    }

    /**
     * Creates a parsable string result that will fail parsing if it is parsed.
     *
     * @param object The object that was not supported.
     * @return The unsupported value
     */
    public static String unsupported(Object object) {
        // The class name goes through escapeString, so a Thread gives
        // unsupported("java.lang.Thread"). The object must be non-null, which format ensures by
        // returning "null" earlier.
        return "unsupported(" + escapeString(object.getClass().getName()) + ")";
    }

    /**
     * If character types should be indicated by a '\''. Setting this to false will simply make them a string
     */
    private final boolean preserveCharacterTypes;

    /**
     * If number specific types should be indicated by a trailing unicode character (such as '1S' for short '1'). Setting
     * this to false will result in all numbers returning as an integer or double type upon reparsing.
     */
    private final boolean preserveNumberTypes;

    /**
     * If array / sets should be distinguished by an indication letter, such as {@code Array[...]} or {@code Set[...]}.
     * Setting this to false will result in parsing results coming back with the same collection types. In particular, all
     * arrays will be collections and all set will be lists.
     */
    private final boolean preserveArrayTypes;

    /**
     * If maps must explicitly indicate which map they are by including their type followed by {}, such as
     * {@code ContextMap{...}}. If this is set to false, all maps will be reparsed in the same map representation.
     */
    private final boolean preserveMapTypes;

    /**
     * The default type of map, which will have no indicator.
     */
    private final MapType defaultMapType;

    /**
     * The default notation to use when writing iBus code. This is mostly just a stylistic choice.
     */
    private final Notation notation;

    /**
     * If literals should automatically be wrapped when possible. Setting this to false makes the result a little bit
     * smaller.
     */
    private final boolean wrapConstants;

    /**
     * The whitespace that should be included in between all SDK functions, expressions, and objects. Higher whitespaces
     * may be more readable at the cost of length.
     */
    private final Whitespace whitespace;

    /**
     * If objects that implement {@link Parsable} should be formatted (with {@link Parsable#format(ParsableFormatter)}).
     * This could be turned off if the implementations are not valid iBus expressions and would fail if they were ever
     * reparsed.
     */
    private final boolean allowParsable;

    /**
     * If unsupported objects should be formatted. The results of this may not format if they are reparsed later.
     */
    private final boolean allowUnsupported;

    /**
     * The constructor must not use ALLOW_OBJECTS: DEFAULT, USER_FRIENDLY and JSON are built during
     * class initialization, before that static field is assigned.
     */
    private ParsableFormatter(Builder builder) {
        preserveCharacterTypes = builder.preserveCharacterTypes;
        preserveNumberTypes = builder.preserveNumberTypes;
        preserveArrayTypes = builder.preserveArrayTypes;
        preserveMapTypes = builder.preserveMapTypes;
        defaultMapType = builder.defaultMapType;
        // Notation and whitespace are stored as given, possibly null, and the getters read null as
        // PREFIX and SINGLE. Because equals and hashCode compare the stored values, a null
        // notation and an explicit PREFIX make unequal formatters.
        notation = builder.notation;
        wrapConstants = builder.wrapConstants;
        whitespace = builder.whitespace;
        allowParsable = builder.allowParsable;
        allowUnsupported = builder.allowUnsupported;
    }

    /**
     * @return The preserveCharacterTypes
     */
    public boolean isPreserveCharacterTypes() {
        return this.preserveCharacterTypes;
    }

    /**
     * @return The preserveNumberTypes
     */
    public boolean isPreserveNumberTypes() {
        return this.preserveNumberTypes;
    }

    /**
     * @return The preserveArrayTypes
     */
    public boolean isPreserveArrayTypes() {
        return this.preserveArrayTypes;
    }

    /**
     * @return The preserveMapTypes
     */
    public boolean isPreserveMapTypes() {
        return this.preserveMapTypes;
    }

    /**
     * @return The defaultMapType
     */
    public MapType getDefaultMapType() {
        return defaultMapType;
    }

    /**
     * @return The notation; not null
     */
    public Notation getNotation() {
        return this.notation == null ? Notation.PREFIX : this.notation;
    }

    /**
     * @return The wrapConstants
     */
    public boolean isWrapConstants() {
        return this.wrapConstants;
    }

    /**
     * @return The whitespace; not null
     */
    public Whitespace getWhitespace() {
        return this.whitespace == null ? Whitespace.SINGLE : this.whitespace;
    }

    /**
     * @return The allowParsable
     */
    public boolean isAllowParsable() {
        return this.allowParsable;
    }

    /**
     * @return The allowUnsupported
     */
    public boolean isAllowUnsupported() {
        return this.allowUnsupported;
    }

    /**
     * @return A new builder with all the settings of this parsable
     */
    public Builder copy() {
        return new Builder(this);
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "ParsableFormatter [preserveCharacterTypes=" + preserveCharacterTypes + ", preserveNumberTypes="
                + preserveNumberTypes + ", preserveArrayTypes=" + preserveArrayTypes + ", preserveMapTypes="
                + preserveMapTypes + ", defaultMapType=" + defaultMapType + ", notation=" + notation + ", wrapConstants="
                + wrapConstants + ", whitespace=" + whitespace + ", allowParsable=" + allowParsable + ", allowUnsupported="
                + allowUnsupported + "]";
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return IBusUtils.hashCode(preserveCharacterTypes, preserveNumberTypes, preserveArrayTypes, preserveMapTypes,
                defaultMapType, notation, wrapConstants, whitespace, allowParsable, allowUnsupported);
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
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        ParsableFormatter o = (ParsableFormatter) object;
        return IBusUtils.equal(preserveCharacterTypes, o.preserveCharacterTypes)
                && IBusUtils.equal(preserveNumberTypes, o.preserveNumberTypes)
                && IBusUtils.equal(preserveArrayTypes, o.preserveArrayTypes)
                && IBusUtils.equal(preserveMapTypes, o.preserveMapTypes)
                && IBusUtils.equal(defaultMapType, o.defaultMapType)
                && IBusUtils.equal(notation, o.notation)
                && IBusUtils.equal(wrapConstants, o.wrapConstants)
                && IBusUtils.equal(whitespace, o.whitespace)
                && IBusUtils.equal(allowParsable, o.allowParsable)
                && IBusUtils.equal(allowUnsupported, o.allowUnsupported);
    }

    /**
     * Per-thread flag for whether arbitrary objects with a class definition (and arrays) may be formatted. It is null
     * outside of a format call, false for the top-level object and true inside a formatted object.
     */
    private static final ThreadLocal<Boolean> ALLOW_OBJECTS = new ThreadLocal<Boolean>();

    /**
     * Formats an object to an iBus result using this formatter.
     * 
     * @param object The object to format. May be null.
     * @return The iBus result.
     */
    public String format(Object object) {
        // The value on entry decides what may be formatted here. Null means this is the outermost
        // call on this thread. FALSE means a nested call below a collection, map or the top-level
        // object. TRUE means a nested call below a formatted object.
        Boolean previous = ALLOW_OBJECTS.get();
        if (previous == null) {
            /*
             * The first object we format should not allow arbitrary pojos
             */
            ALLOW_OBJECTS.set(false);
        }
        try {
            // Type checks, the class-definition path included, run on the unwrapped value.
            Object unwrapped = Expressions.unwrap(object);
            if (unwrapped == null) {
                return "null";

            }
            if (unwrapped instanceof String) {
                return escapeString((String)unwrapped);
            } else if (unwrapped instanceof Boolean) {
                return unwrapped.toString();
            } else if (unwrapped instanceof Parsable) {
                if (!isAllowParsable()) {
                    throw new IllegalArgumentException("The object [" + object + "] is not supported.");
                }
                return ((Parsable)unwrapped).format(this);
            }

            if (unwrapped instanceof Byte) {
                return isPreserveNumberTypes() ? unwrapped + "B" : unwrapped.toString();
            }
            if (unwrapped instanceof Short) {
                return isPreserveNumberTypes() ? unwrapped + "S" : unwrapped.toString();
            }
            // Integer and Double carry no suffix: they are the types an unsuffixed number reparses
            // to, as described on preserveNumberTypes.
            if (unwrapped instanceof Integer) {
                return unwrapped.toString();
            }
            if (unwrapped instanceof Long) {
                // With preserved number types, only longs within int range get the L suffix. For
                // example, 5L becomes 5L, while 3000000000L is written as plain 3000000000.
                if (isPreserveNumberTypes()) {
                    long num = (Long)unwrapped;
                    if (num >= Integer.MIN_VALUE && num <= Integer.MAX_VALUE) {
                        return unwrapped + "L";
                    }
                }
                return unwrapped.toString();
            }
            if (unwrapped instanceof Double) {
                return unwrapped.toString();
            }
            if (unwrapped instanceof Float) {
                return isPreserveNumberTypes() ? unwrapped + "F" : unwrapped.toString();
            }
            if (unwrapped instanceof Character) {
                // Preserved characters are written in single quotes without escaping, e.g. 'a'.
                // Otherwise the character becomes a one-letter escaped string, "a".
                return isPreserveCharacterTypes() ? "'" + unwrapped + "'" : escapeString(unwrapped.toString());
            }

            // Lists and sets both go to formatCollection; only a Set can receive the Set prefix
            // there.
            if (unwrapped instanceof List) {
                return formatCollection((Collection<?>)unwrapped);
            }
            if (unwrapped instanceof Set) {
                return formatCollection((Collection<?>)unwrapped);
            }
            if (unwrapped instanceof Map) {
                return formatMap(MapType.JAVA_MAP, ((Map<?, ?>)unwrapped).entrySet());
            }
            // The Map test runs first, so this branch only sees ContextMap instances that are not
            // also a java.util.Map.
            if (unwrapped instanceof ContextMap) {
                return formatMap(MapType.CONTEXT_MAP, ((ContextMap)unwrapped).entrySet());
            }

            // Objects with a class definition, and enums, are formatted only at the top level
            // (previous is null) or inside a formatted object (previous is TRUE). Inside a plain
            // list, set or map, previous is FALSE, so such elements fall through to the
            // unsupported handling below.
            if ((previous == null || Boolean.TRUE.equals(previous))) {
                Class<?> klass = unwrapped.getClass();
                ParseInternal.ClassDefinition definition = ParseInternal.ClassDefinition.get(klass);
                if (definition != null) {
                    /*
                     * Fields of a formatted object may themselves be objects or arrays.
                     */
                    ALLOW_OBJECTS.set(true);
                    return formatObject(unwrapped, definition);
                }
                if (ParseInternal.ClassDefinition.isEnum(klass)) {
                    return escapeString(unwrapped.toString());
                }
                // Arrays need previous to be TRUE. A top-level array, or one held in a collection,
                // is not formatted as an array; only an array reached through a field of a
                // formatted object is.
                if (Boolean.TRUE.equals(previous) && ParseInternal.ClassDefinition.isValidArray(klass)) {
                    return formatArray(unwrapped);
                }
            }
            // With allowUnsupported false, as in JSON, anything not handled above throws.
            // Otherwise it is written as an unsupported(...) marker.
            if (!isAllowUnsupported()) {
                throw new IllegalArgumentException("The object [" + object + "] is not supported.");
            }
            return unsupported(unwrapped);
        } finally {
            // Restores the entry value, including null after the outermost call. The flag from one
            // format call never carries into the next call on the same thread, even after an
            // exception.
            ALLOW_OBJECTS.set(previous);
        }
    }

    /**
     * Format a collection of objects to their soft equivalent codes and joins them by a specified token.
     * 
     * @param objects Objects to format. May be empty but not null.
     * @param separator The separator between the formatted objects.
     * @return The formatted result
     */
    public String format(Collection<?> objects, String separator) {
        // Each element is formatted by its own format(Object) call, so the object rules depend on
        // whether this runs inside another format call. The separator is used verbatim.
        List<String> formatted = new ArrayList<String>(objects.size());
        for (Object object : objects) {
            formatted.add(format(object));
        }
        return IBusUtils.toString(formatted, separator);
    }

    /**
     * @return A new parser session will the appropriate reverse strategy to parse objects formatted with this formatter.
     */
    public ParserSession newParser() {
        return new ParserSession(this);
    }

    /**
     * Builder class for specifying parser properties
     *
     *
     *
     *
     */
    public static class Builder {

        private boolean preserveCharacterTypes = true;
        private boolean preserveNumberTypes = true;
        private boolean preserveArrayTypes = true;
        private boolean preserveMapTypes = true;
        private MapType defaultMapType = MapType.JAVA_MAP;
        private Notation notation;
        private boolean wrapConstants = true;
        private Whitespace whitespace;
        private boolean allowParsable = true;
        private boolean allowUnsupported = true;

        /**
         * Constructs a new builder
         */
        public Builder() {
        }

        /**
         * Copies all the settings of the specified formatter
         * 
         * @param copy The formatter to copy
         */
        public Builder(ParsableFormatter copy) {
            // Settings are copied through the setters. Null notation and whitespace stay null
            // rather than becoming PREFIX and SINGLE.
            preserveCharacterTypes(copy.preserveCharacterTypes);
            preserveNumberTypes(copy.preserveNumberTypes);
            preserveArrayTypes(copy.preserveArrayTypes);
            preserveMapTypes(copy.preserveMapTypes);
            defaultMapType(copy.defaultMapType);
            notation(copy.notation);
            wrapConstants(copy.wrapConstants);
            whitespace(copy.whitespace);
            allowParsable(copy.allowParsable);
            allowUnsupported(copy.allowUnsupported);
        }

        /**
         * Marker that all types are not preserved. This is the same as setting
         * {@link Builder#preserveCharacterTypes(boolean) preserveCharacterType},
         * {@link Builder#preserveNumberTypes(boolean) preserveNumberTypes},
         * {@link Builder#preserveArrayTypes(boolean) preserveArrayTypes}, and
         * {@link Builder#preserveMapTypes(boolean) preserveMapTypes} to all be false.
         * 
         * @return This instance
         */
        public Builder eraseAllTypes() {
            // Only the four preserve flags change; the default map type, notation and all other
            // settings keep their current values.
            return preserveCharacterTypes(false).preserveNumberTypes(false).preserveArrayTypes(false).preserveMapTypes(false);
        }

        /**
         * Marks whether character data types should be preserve. Defaults to true.
         * 
         * @param preserveCharacterTypes If character types should be preserve
         * @return This instance
         */
        public Builder preserveCharacterTypes(boolean preserveCharacterTypes) {
            this.preserveCharacterTypes = preserveCharacterTypes;
            return this;
        }

        /**
         * Marks whether number data types should be preserve. Defaults to true.
         * 
         * @param preserveNumberTypes If number types should be preserve
         * @return This instance
         */
        public Builder preserveNumberTypes(boolean preserveNumberTypes) {
            this.preserveNumberTypes = preserveNumberTypes;
            return this;
        }

        /**
         * Marks whether array data types should be preserve. Defaults to true.
         * 
         * @param preserveArrayTypes If array types should be preserve
         * @return This instance
         */
        public Builder preserveArrayTypes(boolean preserveArrayTypes) {
            this.preserveArrayTypes = preserveArrayTypes;
            return this;
        }

        /**
         * Marks whether map data types should be preserve. This means all maps can survive a reparsing. Defaults to true.
         * 
         * @param preserveMapTypes If map types should be preserve
         * @return This instance
         */
        public Builder preserveMapTypes(boolean preserveMapTypes) {
            this.preserveMapTypes = preserveMapTypes;
            return this;
        }

        /**
         * Marks the default type of map, which is formatted without a type indicator. Defaults to
         * {@link MapType#JAVA_MAP}.
         * 
         * @param defaultMapType The default map type
         * @return This instance
         */
        public Builder defaultMapType(MapType defaultMapType) {
            this.defaultMapType = defaultMapType;
            return this;
        }

        /**
         * Sets the preferred {@link Notation notation} for the formatted result. If no notation is specified, assumes
         * {@link Notation#PREFIX}. Defaults to null.
         * 
         * @param notation The preferred notation
         * @return This instance
         */
        public Builder notation(Notation notation) {
            this.notation = notation;
            return this;
        }

        /**
         * Marks whether constant data types should be wrapped in a constructor. If this is set to true, all constant values
         * will be wrapped in an appropriate constructor. This shoud be set to false if the goal is to reduce the length of
         * the result. Defaults to true.
         * 
         * @param wrapConstants If it is preferred for constants to be wrapped.
         * @return This instance
         */
        public Builder wrapConstants(boolean wrapConstants) {
            this.wrapConstants = wrapConstants;
            return this;
        }

        /**
         * Sets the preferred {@link Whitespace} in between parts of the formatted result. If no whitespace is specified,
         * assumes {@link Whitespace#SINGLE}. Defaults to null.
         * 
         * @param whitespace The preferred whitespace
         * @return This instance
         */
        public Builder whitespace(Whitespace whitespace) {
            this.whitespace = whitespace;
            return this;
        }

        /**
         * Marks whether parsable objects should be formatted by the formatter. If this is set to false, objects that
         * implement {@link Parsable} are rejected. Defaults to true.
         * 
         * @param allowParsable If objects that implement parsable are allowed to format.
         * @return This instance
         */
        public Builder allowParsable(boolean allowParsable) {
            this.allowParsable = allowParsable;
            return this;
        }

        /**
         * Marks whether unsupported objects should be allowed for formatting. Defaults to true.
         * 
         * @param allowUnsupported If unsupported values should be allowed
         * @return This instance
         */
        public Builder allowUnsupported(boolean allowUnsupported) {
            this.allowUnsupported = allowUnsupported;
            return this;
        }

        /**
         * @param allowUnsupported The allowUnsupported
         * @return This builder
         * @deprecated Renamed to {@link #allowUnsupported(boolean)}
         */
        @Deprecated
        public Builder allowUnparsable(boolean allowUnsupported) {
            return allowUnsupported(allowUnsupported);
        }

        /**
         * @return A new parsable with the specified properties from this builder.
         */
        public ParsableFormatter build() {
            return new ParsableFormatter(this);
        }
    }

    /**
     * Helper method to escape a {@link String} or {@link Character}
     *
     * @param string The string to escape
     * @return The escaped result
     */
    private static String escapeString(String string) {
        int length = string.length();
        // Capacity is the input length plus the two quotes; each escaped character only grows it.
        StringBuilder b = new StringBuilder(length + 2).append('"');
        for (char c : string.toCharArray()) {
            // Only backslash and double quote are escaped; every other character, including
            // newlines, is copied as is. For example, a"b\ becomes "a\"b\\".
            if (c == '\\' || c == '"') {
                // Re-escape backslashes and double quotes
                b.append('\\');
            }
            b.append(c);
        }
        return b.append('"').toString();
    }

    /**
     * Formats a collection of values using the recommended parsable format. The formatted elements are joined by a
     * comma and enclosed in "[]". For {@link Set}s {@code Set} is prepended before the brackets if array types are
     * preserved.
     *
     * @param collection The values of the collection. It must not be null.
     * @return The response string in parsable format.
     */
    private String formatCollection(Collection<?> collection) {
        List<String> values = new ArrayList<String>(collection.size());
        for (Object element : collection) {
            values.add(format(element));
        }
        // The whitespace field is read directly, so null counts like SINGLE here: only NONE drops
        // the space after the comma.
        String separator = whitespace == Whitespace.NONE ? "," : ", ";
        String formatted = IBusUtils.toString(values, separator);
        // Elements keep the collection's iteration order. A Set is written as Set[1, 2] only when
        // array types are preserved; otherwise it is written as [1, 2].
        if (isPreserveArrayTypes() && collection instanceof Set) {
            return "Set[" + formatted + ']';
        }
        return '[' + formatted + ']';
    }

    /**
     * Formats an object that is an array.
     * 
     * @param array The array to format.
     * @return The formatted result
     */
    private String formatArray(Object array) {
        // Array.get boxes primitive elements, so int[]{1, 2} formats its elements as Integers,
        // giving Array[1, 2] when array types are preserved.
        int length = Array.getLength(array);
        List<String> values = new ArrayList<String>(length);
        for (int i = 0; i < length; i++) {
            Object element = Array.get(array, i);
            values.add(format(element));
        }
        String separator = whitespace == Whitespace.NONE ? "," : ", ";
        String formatted = IBusUtils.toString(values, separator);
        if (isPreserveArrayTypes()) {
            return "Array[" + formatted + ']';
        }
        return '[' + formatted + ']';
    }

    /**
     * Helper method to format a map, using the provided type and entry set.
     * 
     * @param type The type the map should be.
     * @param entries The entries that make up the map
     * @return The formatted map
     */
    private String formatMap(Object type, Collection<? extends Map.Entry<?, ?>> entries) {
        List<String> values = new ArrayList<String>(entries.size());
        for (Map.Entry<?, ?> entry : entries) {
            // Keys and values are each fully formatted and joined by ':' with no space, whatever
            // the whitespace setting.
            values.add(format(entry.getKey()) + ':' + format(entry.getValue()));
        }
        String separator = whitespace == Whitespace.NONE ? "," : ", ";
        String formatted = IBusUtils.toString(values, separator);
        // Only the non-default type is labelled. With the default JAVA_MAP, a ContextMap becomes
        // ContextMap{...} and a java.util.Map stays plain {...}. With preserveMapTypes false,
        // every map is plain {...}.
        if (isPreserveMapTypes() && type != getDefaultMapType()) {
            if (type == MapType.CONTEXT_MAP) {
                return "ContextMap{" + formatted + '}';
            }
            if (type == MapType.JAVA_MAP) {
                return "JavaMap{" + formatted + '}';
            }
        }
        return '{' + formatted + '}';
    }

    /**
     * Formats a POJO as a map, if possible.
     * 
     * @param object The object to format
     * @param definition A custom definition, if already defined
     * @return The format object result
     */
    private String formatObject(Object object, ParseInternal.ClassDefinition definition) {
        // LinkedHashMap keeps the order of definition.getFields(). Null fields are left out
        // entirely rather than written as null.
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        for (Field field : definition.getFields()) {
            try {
                Object value = field.get(object);
                if (value != null) {
                    values.put(field.getName(), value);
                }
            } catch (Exception e) {
                // Any reflection failure, such as an inaccessible field, is rethrown with the
                // field and class names so the caller can see which field stopped formatting.
                throw new IllegalArgumentException("Failed to format field [" + field.getName() + "] for "
                        + object.getClass().getName() + ".", e);
            }
        }
        // The object itself is passed as the map type. Since it is neither MapType constant,
        // formatMap always writes plain braces for it. For example, fields a=1 and b="x" give
        // {"a":1, "b":"x"} with single whitespace.
        return formatMap(object, values.entrySet());
    }
}
