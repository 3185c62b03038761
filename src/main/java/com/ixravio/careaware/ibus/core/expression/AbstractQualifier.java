package com.ixravio.careaware.ibus.core.expression;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The base of the qualifiers: a {@link BooleanQualifier} that can also filter collections and maps.
 * 
 * @param <T> The type of object tested.
 */
public abstract class AbstractQualifier<T> implements BooleanQualifier<T>, Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public abstract boolean apply(T object);

	/**
	 * @return a qualifier that qualifies the same objects as this one. Qualifiers that can be changed return a new
	 *         instance.
	 */
	public AbstractQualifier<T> copy() {
		return this;
	}

	/**
	 * @return a new list of the objects that qualify, in their iteration order.
	 */
	public <O extends T> List<O> filter(Collection<? extends O> objects) {
		List<O> result = new ArrayList<>();
		if (objects != null) {
			for (O object : objects) {
				if (apply(object)) {
					result.add(object);
				}
			}
		}
		return result;
	}

	/**
	 * @return a new map of the entries whose value qualifies, in their iteration order.
	 */
	public <K, O extends T> Map<K, O> filter(Map<K, O> map) {
		Map<K, O> result = new LinkedHashMap<>();
		if (map != null) {
			for (Map.Entry<K, O> entry : map.entrySet()) {
				if (apply(entry.getValue())) {
					result.put(entry.getKey(), entry.getValue());
				}
			}
		}
		return result;
	}

	/**
	 * @return true if at least one of the objects qualifies.
	 */
	public boolean anyApply(Collection<? extends T> objects) {
		if (objects != null) {
			for (T object : objects) {
				if (apply(object)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return true if the two collections share an element; false if either is null.
	 */
	protected static boolean containsAny(Collection<?> a, Collection<?> b) {
		if (a != null && b != null) {
			for (Object o : a) {
				if (b.contains(o)) {
					return true;
				}
			}
		}
		return false;
	}
}
