package com.ixravio.careaware.ibus.core.bind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation indicating the class to be used as the default binding
 */
@InjectableAnnotation
@Target({ ElementType.TYPE, ElementType.FIELD, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
public @interface DefaultBinding {
	/**
	 * The default class this type should bind to must be a {@code @}{@link SingletonBinding}.
	 * The class must subclass or implement the type the annotation appears on. Parameterized
	 * generic types are not allowed.
	 *
	 * @return The class to instantiate.
	 */
	Class<?> value();
}
