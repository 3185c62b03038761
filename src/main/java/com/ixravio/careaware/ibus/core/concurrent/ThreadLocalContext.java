package com.ixravio.careaware.ibus.core.concurrent;

/**
 * An object that transfers thread-local references.
 * 
 * @param <T>
 *            The type to hold.
 */
public interface ThreadLocalContext<T> {

	/**
	 * Gets the object associated with the current thread context.
	 * 
	 * @return The object associated with this thread.
	 */
	public T getContext();

	/**
	 * Changes the object bound to the current thread context.
	 * 
	 * @param object
	 *            The object to associate with this thread.
	 * @return The previous object associated with this thread.
	 */
	public T setContext(T object);
}
