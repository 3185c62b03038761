/*
 * Runtime-visible method annotation that carries a metric name, rollup metric names and boolean
 * flags; every flag defaults to false and each name defaults to empty.
 */
package com.ixravio.careaware.ibus.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value={ElementType.METHOD})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface NewRelicTrace {
    // Equals the empty default of metricName and of the single rollup entry, so a reader can
    // compare against it to tell an unset name.
    public static final String NULL = "";
    public abstract String metricName() default "";
    public abstract String[] rollupMetricName() default {""};
    public abstract boolean dispatcher() default false;
    public abstract boolean nameTransaction() default false;
    public abstract boolean skipTransactionTrace() default false;
    public abstract boolean excludeFromTransactionTrace() default false;
    public abstract boolean leaf() default false;
    public abstract boolean async() default false;
}
