package com.ixravio.careaware.ibus.core.expression;

/**
 * A predicate over objects of one type.
 * 
 * @param <T> The type of object tested.
 */
public interface BooleanQualifier<T> {

	/**
	 * @return true if the object qualifies.
	 */
	boolean apply(T object);
}
