package com.ixravio.careaware.ibus.core.annotation;

import com.ixravio.careaware.ibus.core.bind.annotation.InjectableAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * Probe methods perform checks on the internal components and report any problems
 * </p>
 * <h1>Example:</h1>
 * 
 * <pre>
 * &#064;Probe.Time
 * public int findTimeResponse(int n) {
 *     // Do something
 * }
 * </pre>
 */
@InjectableAnnotation
@Target(value = { ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Probe {
    /**
     * <p>
     * The annotation must return the response time in Integer format that the invoked method takes.
     * </p>
     */
    @Target(value = { ElementType.METHOD })
    @Retention(RetentionPolicy.RUNTIME)
    @interface Time {
    }
}
