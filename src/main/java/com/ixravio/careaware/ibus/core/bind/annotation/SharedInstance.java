package com.ixravio.careaware.ibus.core.bind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation indicating that the object in question should be shared across all more so than in a single container, but between multiple containers of the same type.
 *
 * Collisions can only occur if the annotation and a string value are both reused for a single type across multiple containers within the same environment.
 *
 * The environment is set using the system property {@link SharedInstance#ENVIRONMENT}, or the environment variable of the same name.
 */
@InjectableAnnotation
@Target({ElementType.TYPE, ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface SharedInstance {
	/**
	 * The name of the environment, which will be set using the system property or environment variable of the same name.
	 */
	public static final String ENVIRONMENT = "environment";

	/**
	 * The name of the container, which will be set using the system property or environment variable of the same name.
	 */
	public static final String CONTAINER = "containerName";

	/**
	 * The service instance ID, which will be set using the system property or environment variable of the same name.
	 */
	public static final String SERVICE = "serviceInstanceID";

	/**
	 * The name of this instance. Using this name, it *should* be possible to find any other Containers that should be using it as
	 * part of the overall cluster. The first above an Interface in the configuration, the others bound to either a concrete type (final in config, see {@link SPILoader}) or to {@link LoaderType#ANNOTATION}.
	 *
	 * @return The name of the shared instance
	 */
	String value();
}
