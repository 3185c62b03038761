package com.ixravio.careaware.ibus.core.expression;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.parsable.ParsableFormatter;
import com.ixravio.careaware.ibus.core.parsable.ParsableFunctionFormatter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Reads a dotted field path from the context value by reflection on declared fields, not getters.
 */
public class FieldExpression<T>
    extends Expression.AbstractExpression<T, Object>
{
    /**
     * Determines if the field pattern is valid.
     *
     * An empty pattern is valid. Otherwise each property/field in the pattern must start with a letter, a dollar sign ($), or an underscore.
     * After the first character, letters, numbers, dollar signs, or the underscore are also allowed. Any property/field in the pattern may be
     * followed by square brackets ([]).
     *
     * @param fieldPattern The field pattern to validate.
     * @return {@code true} if the pattern is valid.
     */
    public static boolean isFieldValid(String fieldPattern) {
        // A null pattern throws NullPointerException here, before the constructor can raise
        // IllegalArgumentException.
        return fieldPattern.isEmpty()
                || VARIABLE_PATTERN.matcher(fieldPattern).matches();
    }

    /**
     * Dot-separated identifiers, each optionally followed by []. "order.items[].id" matches; "1a",
     * "a." and "a..b" do not.
     */
    private static final Pattern VARIABLE_PATTERN = Pattern.compile("([a-zA-Z_$][a-zA-Z0-9_$]*(\\[\\])?)(\\.[a-zA-Z_$][a-zA-Z0-9_$]*(\\[\\])?)*");
    private static final ParsableFunctionFormatter FORMATTER = ParsableFunctionFormatter.withPrefix("Field");
    private final String field;

    /**
     * Creates a new instance.
     *
     * @param fieldPattern The pattern to get the field value. A valid pattern must start with a letter, a dollar sign ($), or an underscore. After
     * the first character, letters, numbers, dollar signs, or the underscore are also allowed. Each property/field in the pattern may be followed
     * by square brackets, which are ignored when evaluating. Values that are collections are flattened into a list of the field values of their
     * entries.
     */
    public FieldExpression(String fieldPattern) {
        if (!isFieldValid(fieldPattern)) {
            throw new IllegalArgumentException("The field pattern \"" + fieldPattern + "\" is not a valid name");
        }
        this.field = fieldPattern;
    }

    /**
     * @return The field pattern.
     */
    public String getFieldPattern() {
        return field;
    }

    @Override
    public Object evaluate(Object object) {
        String cleanField = getCleanFieldPattern();
        // Only the whole pattern "this" means the context itself. "this.x" looks for a field named
        // this.
        if ("this".equals(cleanField)) {
            return object;
        }
        // The empty pattern splits into one empty name that no class declares, so it evaluates to
        // null.
        String[] fieldPath = cleanField.split("\\.");
        return internalGetValue(object, fieldPath, 0);
    }

    @Override
    public String format(ParsableFormatter formatter) {
        return FORMATTER.function("get", field).format(formatter);
    }

    @Override
    public int hashCode() {
        return IBusUtils.hashCode(this.field);
    }

    @Override
    public boolean equals(Object object) {
        return super.equals(object) && IBusUtils.equal(this.field, ((FieldExpression<?>)object).field);
    }

    private static Object internalGetValue(Object parent, String[] fieldPath, int i) {
        if (parent == null) {
            return null;
        } else if (parent instanceof Collection) {
            // Each element is resolved at the same path position. Collection results are spliced
            // in and nulls are dropped: for "items.id", orders with items [x, y] and [z] give
            // [x.id, y.id, z.id]. Arrays are not flattened.
            List<Object> result = new ArrayList<>();
            for (Object value : (Collection<?>)parent) {
                Object res = internalGetValue(value, fieldPath, i);
                if (res instanceof Collection) {
                    result.addAll((Collection<?>)res);
                } else if (res != null) {
                    result.add(res);
                }
            }
            return result;
        } else {
            String fieldName = fieldPath[i];
            Class<?> c = parent.getClass();
            // Walks up the superclass chain, so inherited private fields are found and a subclass
            // field shadows one with the same name.
            while (c != null) {
                try {
                    Field field = c.getDeclaredField(fieldName);
                    field.setAccessible(true);
                    Object value = field.get(parent);
                    if (i == fieldPath.length - 1) {
                        return value;
                    } else {
                        return internalGetValue(value, fieldPath, i + 1);
                    }

                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                } catch (IllegalAccessException e) {
                    return null;
                }
            }
        }
        // Reached when no class in the hierarchy declares the name.
        return null;
    }

    private String getCleanFieldPattern() {
        return field.replaceAll("\\[\\]", "");
    }
}
