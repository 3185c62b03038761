package com.ixravio.careaware.ibus.core.bind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation stating the class or binding should be used as a singleton.
 * If used at the TYPE level, the class cannot be extended/subclassed. Any {@code @}{@link InjectExecutorService}/{@code @}{@link InjectValue} parameters will have the
 * values set in the order in which they occur in the constructor. However, if {@code @value} is specified, the listed parameters will set the values
 * instead of the constructor parameters.  If {@code @value} is not specified, both parameter sets must match or a runtime exception will be produced.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface SingletonBinding {
	/**
	 * A javascript description for the class. This is used for providing more detailed information to UI components.
	 * @return The javascript attached to this item.
	 */
	String value() default "";
}
