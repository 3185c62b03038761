/*
 * Marker annotation for methods, kept at runtime so reflection can detect it; it carries no
 * values.
 */
package com.ixravio.careaware.ibus.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value={ElementType.METHOD})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface NewRelicIgnoreTransaction {
}
