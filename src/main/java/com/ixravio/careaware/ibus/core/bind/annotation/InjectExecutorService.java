package com.ixravio.careaware.ibus.core.bind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * An annotation indicating this type param to be injected. The return type must be {@link java.util.concurrent.ExecutorService}. By default, all binding locations will be unique unless the {@link #shared} flag is used.
 * A single instance of the executor service will also be reused for types whose {@link BindingQualifier} that collide.
 *  
 * @see InjectableAnnotation {@link InjectableAnnotation}
 */
@InjectableAnnotation
@Target({ ElementType.FIELD, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
public @interface InjectExecutorService {	
	
	/**
	 * The number of threads to use with the executor service
	 * @return the value
	 */
	int maxThreads() default 1;
	
	/**
	 * The time component for maintaining idle threads in the pool
	 * @return the value in time
	 */
	long time() default 60;
	
	/**
	 * A time component defining a unit of time (seconds, minutes, etc)
	 * @return the unit of time
	 */
	TimeUnit unit() default TimeUnit.SECONDS;
	
	/**
	 * The capacity of the queue for the executor service. If the number if not reached, 
	 * the queue will grow
	 * @return the capacity
	 */
	int capacity() default Integer.MAX_VALUE;

	/**
	 * The name of the thread to use in the executor service
	 * @return the name
	 */
	String threadName() default "";
	
	/**
	 * A flag stating whether the service has a shared IBus global instance
	 * @return true = shared
	 */
	boolean shared() default false;
	
}
