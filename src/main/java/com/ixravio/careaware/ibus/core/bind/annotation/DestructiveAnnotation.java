package com.ixravio.careaware.ibus.core.bind.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A <b>MARKER</b> annotation indicating what this shared instance is attached to can become corrupted and should be replaced instead of reused if
 * found.
 *
 * Every time the corresponding {@code @}{@link InjectableAnnotation} is found, the object should be tested to see if it still can be reused using
 * :
 *
 * <br/>
 * {@link Object#equals(Object) Object.equals(Object)}<br/>
 * Or<br/>
 * {@link Object#toString() Object.toString()}
 *
 * <br/>
 * <br/>
 *
 * If the object cannot be used it will be reconstructed.
 */
@Documented
@InjectableAnnotation
@Target(ElementType.ANNOTATION_TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DestructiveAnnotation {
	/**
	 * The string value that will be prepended to the cached instance if the type of cached instance cannot be affirmed through a simple
	 * <b>Object.equals(Object) == false</b>. If the {@link #value()} is an empty string, the cannot be typed except through instanceof checks, and
	 * will be reconstructed without special handling.
	 *
	 * @return A string value to use when attempting to store the instance in the container for later use.
	 */
	String value() default "";
}
