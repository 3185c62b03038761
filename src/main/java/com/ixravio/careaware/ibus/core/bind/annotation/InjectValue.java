package com.ixravio.careaware.ibus.core.bind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation indicating this type param to be a value injected configured in the command line/context file.
 * The string value will be used to inject the type and must be available in all configurations. The type must have a helper {@code<Type.valueOf(String)>} method
 * or a constructor that takes in a single string.   
 * 
 * @see InjectableAnnotation {@link InjectableAnnotation}
 */
@InjectableAnnotation
@Target({ ElementType.PARAMETER, ElementType.FIELD, ElementType.CONSTRUCTOR })
@Retention(RetentionPolicy.RUNTIME)
public @interface InjectValue {
	/**
	 * The configuration key value that will be used to pull in the global value.
	 * @return The configuration key value.
	 */
	String value() default "";
	
	/**
	 * Flag stating if the value is required
	 * @return true = required
	 */
	boolean required() default true;
}
