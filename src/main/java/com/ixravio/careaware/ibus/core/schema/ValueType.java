package com.ixravio.careaware.ibus.core.schema;

import com.ixravio.careaware.ibus.core.expression.Expression;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public enum ValueType {
    BYTE,
    SHORT,
    INTEGER,
    LONG,
    FLOAT,
    DOUBLE,
    BOOLEAN,
    CHARACTER,
    STRING,
    BYTE_ARRAY,
    LIST,
    MAP;

    /**
     * Keyed by Class.getName(), so each primitive and its wrapper class need separate entries.
     * byte[] is the only array type listed.
     */
    private static final Map<String, ValueType> BY_CLASS_NAME;

    static {
        BY_CLASS_NAME = new LinkedHashMap<>();
        BY_CLASS_NAME.put(byte.class.getName(), BYTE);
        BY_CLASS_NAME.put(Byte.class.getName(), BYTE);
        BY_CLASS_NAME.put(short.class.getName(), SHORT);
        BY_CLASS_NAME.put(Short.class.getName(), SHORT);
        BY_CLASS_NAME.put(int.class.getName(), INTEGER);
        BY_CLASS_NAME.put(Integer.class.getName(), INTEGER);
        BY_CLASS_NAME.put(long.class.getName(), LONG);
        BY_CLASS_NAME.put(Long.class.getName(), LONG);
        BY_CLASS_NAME.put(float.class.getName(), FLOAT);
        BY_CLASS_NAME.put(Float.class.getName(), FLOAT);
        BY_CLASS_NAME.put(double.class.getName(), DOUBLE);
        BY_CLASS_NAME.put(Double.class.getName(), DOUBLE);
        BY_CLASS_NAME.put(boolean.class.getName(), BOOLEAN);
        BY_CLASS_NAME.put(Boolean.class.getName(), BOOLEAN);
        BY_CLASS_NAME.put(char.class.getName(), CHARACTER);
        BY_CLASS_NAME.put(Character.class.getName(), CHARACTER);
        BY_CLASS_NAME.put(String.class.getName(), STRING);
        BY_CLASS_NAME.put(byte[].class.getName(), BYTE_ARRAY);
    }

    /**
     * Parses the given name and returns the matching value type.
     *
     * @param name The name of the value type as from {@link Enum#name()}.
     * @return The matching value type or null if one could not be determined. If the name is null then it will return
     * null as well.
     */
    public static ValueType getTypeByName(String name) {
        try {
            // valueOf is case-sensitive and throws on an unknown name. Both that case and a null
            // name return null.
            return name != null ? valueOf(name) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Returns the value type matching the given class.
     *
     * @param klass The class to look up.
     * @return The matching value type; collections and object arrays are {@link #LIST}, enums are {@link #STRING}, and
     * any other unknown class is {@link #MAP}.
     */
    public static ValueType getTypeByClass(Class<?> klass) {
        // A null class throws NullPointerException here.
        ValueType type = BY_CLASS_NAME.get(klass.getName());
        if (type != null) {
            return type;
        }

        // Only arrays of reference types count as LIST, for example String[]. Primitive arrays
        // other than byte[], such as int[], fall through to MAP.
        if (Collection.class.isAssignableFrom(klass) || Object[].class.isAssignableFrom(klass)) {
            return LIST;
        } else if (Enum.class.isAssignableFrom(klass)) {
            return STRING;
        }

        // Everything else ends here as MAP, including Map implementations and Object itself.
        return MAP;
    }

    /**
     * @return True if this type is a number or false if it is not.
     */
    public boolean isNumber() {
        return this.equals(BYTE)
                || this.equals(CHARACTER)
                || this.equals(SHORT)
                || this.equals(INTEGER)
                || this.equals(LONG)
                || this.equals(FLOAT)
                || this.equals(DOUBLE);
    }

    /**
     * The default value types that are comparable.
     *
     * @return True if this type is {@link #isNumber() a number}, {@link #STRING a string}, or
     * {@link #CHARACTER a character} or false if it is not.
     */
    public boolean isComparable() {
        // BOOLEAN, BYTE_ARRAY, LIST and MAP are the types that are not comparable.
        return this.equals(CHARACTER) || this.equals(STRING) || isNumber();
    }

    /**
     * Generates a {@link Expression} that will take in the given expression and convert it to a Type.
     *
     * @param expression The expression to be converted from.
     * @return The converter expression.
     */
    @SuppressWarnings("unchecked")
    public <T, R> Expression<T, R> converter(Expression<? super T, ?> expression) {
        if (this.equals(BYTE)) {
            return (Expression<T, R>) expression.asNumber().intoByte().unwrap();
        } else if (this.equals(SHORT)) {
            return (Expression<T, R>) expression.asNumber().intoShort().unwrap();
        } else if (this.equals(INTEGER)) {
            return (Expression<T, R>) expression.asNumber().intoInteger().unwrap();
        } else if (this.equals(LONG)) {
            return (Expression<T, R>) expression.asNumber().intoLong().unwrap();
        } else if (this.equals(FLOAT)) {
            return (Expression<T, R>) expression.asNumber().intoFloat().unwrap();
        } else if (this.equals(DOUBLE)) {
            return (Expression<T, R>) expression.asNumber().intoDouble().unwrap();
        } else if (this.equals(BOOLEAN)) {
            return (Expression<T, R>) expression.intoBoolean().unwrap();
        } else if (this.equals(CHARACTER)) {
            return (Expression<T, R>) expression.asString().intoCharacter().unwrap();
        } else if (this.equals(STRING)) {
            return (Expression<T, R>) expression.intoString().unwrap();
        } else if (this.equals(BYTE_ARRAY)) {
            // BYTE_ARRAY and MAP return the given expression unchanged; only its result type is
            // recast.
            return (Expression<T, R>) expression;
        } else if (this.equals(LIST)) {
            return (Expression<T, R>) expression.asList().intoList().unwrap();
        } else if (this.equals(MAP)) {
            return (Expression<T, R>) expression;
        } else {
            return (Expression<T, R>) expression;
        }
    }
}
