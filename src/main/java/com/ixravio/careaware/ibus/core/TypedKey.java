package com.ixravio.careaware.ibus.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A String key associated with a value type.
 *
 * @param <T> The type of object that can be associated with this TypedKey
 */
public class TypedKey<T> {

    /**
     * Never null or blank; the constructor enforces this.
     */
    private final String key;

    /**
     * @return a new TypedKey instance.
     */
    public static <T> TypedKey<T> of(String key) {
        // T is inferred at the call site and not stored. Keys with the same string but different T
        // are equal.
        return new TypedKey<>(key);
    }

    /**
     * @return list of key strings from a list of TypedKeys.
     */
    public static List<String> getKeys(Collection<? extends TypedKey<?>> typedKeys) {
        // Null input gives an empty list. A null element throws NullPointerException.
        List<String> list = new ArrayList<>();
        if (typedKeys != null) {
            for (TypedKey<?> key : typedKeys) {
                list.add(key.getKey());
            }
        }
        return list;
    }

    public TypedKey(String key) {
        // Null throws NullPointerException; blank throws IllegalArgumentException.
        IBusUtils.requireNotEmpty(key, "key");
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "TypedKey [key=" + key + "]";
    }

    @Override
    public int hashCode() {
        // Equals 31 + key.hashCode(). For example, key "a" gives 31 + 97 = 128.
        return IBusUtils.hashCode(key);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (object == null || getClass() != object.getClass()) {
            return false;
        }
        @SuppressWarnings("rawtypes")
        TypedKey o = (TypedKey<?>) object;
        return IBusUtils.equal(key, o.key);
    }
}
