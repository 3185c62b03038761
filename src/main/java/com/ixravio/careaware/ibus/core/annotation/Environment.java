package com.ixravio.careaware.ibus.core.annotation;

import com.ixravio.careaware.ibus.core.bind.annotation.BindToNameAnnotation;
import com.ixravio.careaware.ibus.core.bind.annotation.InjectableAnnotation;
import com.ixravio.careaware.ibus.core.bind.annotation.NamedAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * Annotation used to request the value of the current environment.
 * </p>
 */
@NamedAnnotation
@InjectableAnnotation
@Target(value = { ElementType.PARAMETER, ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Environment {
    /**
     * <p>
     * Annotation used to bind the environment to the current type or parameter.
     * </p>
     */
    @BindToNameAnnotation
    @InjectableAnnotation
    @Target(value = { ElementType.TYPE, ElementType.PARAMETER, ElementType.FIELD })
    @Retention(RetentionPolicy.RUNTIME)
    @interface Bind {
        // Because this member is named value and has no NamedAnnotation,
        // InternalUtils.bindNamedValues binds its string under the enclosing Environment
        // annotation rather than under a plain name.
        String value();
    }
}
