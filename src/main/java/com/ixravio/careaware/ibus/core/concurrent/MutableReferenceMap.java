package com.ixravio.careaware.ibus.core.concurrent;

import com.ixravio.careaware.ibus.core.IBusUtils;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * This class is a map implementation that wraps all the values that are put into it with a {@link WeakReference}. When a Value is accessed, the {@code WeakReference}
 * is de-referenced and null will be returned if the value is not strongly reachable. Entries with values that are no longer strongly reachable must be considered
 * the same as a mapping that does not exist.
 * <p>
 * {@code MutableReferenceMap} also implements a means of holding strong references so that, using the concurrent set {@code hardRefs}, we can hold strong
 * references preventing them from going away.
 * 
 * @param <K>
 *            the type of keys maintained by this map
 * @param <V>
 *            the type of mapped values
 * 
 * @see WeakReference
 */
public class MutableReferenceMap<K, V> implements Map<K, V> {
	/**
	 * Values are held only weakly here. An entry lives on as long as something, such as hardRefs,
	 * keeps its value strongly reachable.
	 */
	private final ConcurrentMap<K, WeakReference<V>> weakRefs = new ConcurrentHashMap<>();
	/**
	 * Every put adds the value here, so it stays until remove or useWeakReference. The set matches
	 * by equals, so equal values under different keys share one strong slot.
	 */
	private final Set<V> hardRefs = Collections.newSetFromMap(new ConcurrentHashMap<V,Boolean>());

	/**
	 * Collected values' references are queued here and purged by cleanup.
	 */
	private final ReferenceQueue<V> refQ = new ReferenceQueue<>();
	private final Object createSync = new Object();

	@Override
	public int size() {
		cleanup();
		return weakRefs.size();
	}

	@Override
	public boolean isEmpty() {
		cleanup();
		return weakRefs.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		cleanup();
		return weakRefs.containsKey(key);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * {@code MutableReferenceMap} does use the {@code equals()} method of the {@code value} parameter to determine equality.
	 */
	@Override
	public boolean containsValue(Object value) {
		// Scans without calling cleanup, so collected entries are still visited.
		for (WeakReference<V> ref : weakRefs.values()) {
			if (IBusUtils.equal(ref.get(), value)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Returns the {@code initialValue} when an entry for {@code key} cannot be found. Only one entry will be maintained for referencing any {@code key} object when
	 * it is not strongly reachable otherwise.
	 */
	@Override
	public V get(Object key) {
		V retVal;
		WeakReference<V> ref = weakRefs.get(key);
		// Fast path without the lock. The re-check under createSync makes concurrent gets for the
		// same missing key create only one value.
		if ((ref == null) || ((retVal = ref.get()) == null)) {
			// we want a single object to be used for the
			// same key even if not strongly reachable
			synchronized (createSync) {
				ref = weakRefs.get(key);
				if ((ref == null) || ((retVal = ref.get()) == null)) {
					@SuppressWarnings("unchecked")
					K theKey = (K) key;
					retVal = initialValue(theKey);
					if (retVal != null) {
						// A null initial value is not stored, so the next get calls initialValue
						// again.
						put(theKey, retVal);
					}
				}
			}
		}
		return retVal;
	}

	@Override
	public V put(K key, V value) {
		// Replacing a key does not remove the old value from hardRefs. It stays strongly held.
		hardRefs.add(value);
		WeakReference<V> previous = weakRefs.put(key, new WeakReference<V>(value, refQ));
		// Returns null if the previous value was already collected.
		return previous != null ? previous.get() : null;
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		 for (Entry<? extends K, ? extends V> entry : m.entrySet()) {
			 put(entry.getKey(), entry.getValue());
		 }
	}

	@Override
	public V remove(Object key) {
		WeakReference<V> ref = weakRefs.remove(key);
		if (ref == null) {
			return null;
		}
		V v = ref.get();
		if(v!=null){
			// Removing by equals also drops the strong hold for any other key mapped to an equal
			// value.
			hardRefs.remove(v);
		}
		return v;
	}

	@Override
	public void clear() {
		weakRefs.clear();
		hardRefs.clear();
		// let the queue get empty
		while (refQ.poll() != null) {
			// spin
		}
	}

	@Override
	public Set<K> keySet() {
		cleanup();
		// This is the live key view of the backing map. Values may be collected after cleanup
		// runs, so it can still hold keys whose values are gone.
		return weakRefs.keySet();
	}

	@Override
	public Collection<V> values() {
		// A HashSet snapshot: equal values under different keys appear once, and changes do not
		// write through.
		Set<V> retVal = new HashSet<>(weakRefs.size());
		for (WeakReference<V> ref : weakRefs.values()) {
			V v = ref.get();
			if (v != null) {
				retVal.add(v);
			}
		}
		return retVal;
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		// A snapshot, so setValue or removal on these entries does not affect this map.
		Map<K, V> retVal = new LinkedHashMap<>();
		for (Entry<K, WeakReference<V>> entry : weakRefs.entrySet()) {
			V v = (entry.getValue()).get();
			if (v != null) {
				retVal.put(entry.getKey(), v);
			}
		}
		return retVal.entrySet();
	}

	/**
	 * Gets the value for the key without creating an initial value if there is no mapping.
	 * 
	 * @param key
	 *            the key to look up.
	 * @return the object or null, if the mapping is not present or the value is not strongly reachable.
	 */
	public V peek(Object key) {
		WeakReference<V> ref = weakRefs.get(key);
		return ref == null ? null : ref.get();
	}

	/**
	 * Gives the given value a {@code HardReference} strength. Note that it is undefined which key the {@code value} will correspond to.
	 * 
	 * @param value
	 *            the value to strongly reference.
	 */
	public void useStrongReference(V value) {
		hardRefs.add(value);
	}

	/**
	 * Removes any {@code HardReference} strength that might be for the given value. Note that it is undefined which key the {@code value} will correspond to.
	 * 
	 * @param value
	 *            the strong reference to be removed.
	 */
	public void useWeakReference(V value) {
		hardRefs.remove(value);
	}

	/**
	 * Removes any map entries whose value have been garbage-collected, after they have been enqueued in the reference queue.
	 */
	public void cleanup() {
		Reference<? extends V> ref;
		while ((ref = refQ.poll()) != null) {
			// WeakReference equality is identity, so this removes exactly the entry that held the
			// cleared reference.
			weakRefs.values().remove(ref);
		}
	}

	/**
	 * Override to supply an initial value to the call to get for keys without a mapping. Any value returned here is put into the map by the get call while holding
	 * the creation lock.
	 * <p>
	 * This method must not call methods of this class with side-effects.
	 * 
	 * @param key
	 *            the key that the {@code get()} method was looking up.
	 * @return an instance based on the {@code key} object.
	 */
	protected V initialValue(K key) {
		return null;
	}
}
