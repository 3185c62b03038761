package com.ixravio.careaware.ibus.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * Designates that one or more methods in the current object can be invoked directly.
 * </p>
 */
@Target(value = { ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Invocable {
    /**
     * <p>
     * Allows you to change the method name being invoked. This defaults to the method name.
     * </p>
     *
     * @return The list of allowable method names.
     */
    String[] value() default {};
}
