package com.ixravio.careaware.ibus.core.bind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation indicating that this type should be bound to a globally defined value.
 *
 */
@BindToNameAnnotation
@InjectableAnnotation
@Target({ ElementType.TYPE, ElementType.PARAMETER, ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface BindValue {
	/**
	 * The globally defined values to bind.
	 *
	 * @return
	 *		An array of Values to bind.
	 */
	Value[] value();

	/**
	 * An annotation indicating the string value to bind to the target type.
	 */
	public static @interface Value {
		/**
		 * The global key that this value is bound to.
		 * @return The global binding key
		 */
		public String name();

		/**
		 * This string value to be bound to the type the binding annotation appears on. This is
		 * optional -- if supplied, any input to the data will be ignored. If not supplied, this value will
		 * be read at load time
		 * @return The bound value
		 */
		public String string() default "";
	}
}
