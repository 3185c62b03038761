/*
 * Exercises MutableReferenceMap through a subclass whose initialValue records every key it is
 * asked for. The tests show that get creates and caches values, that null results are not stored,
 * and that useWeakReference and useStrongReference decide whether an unreferenced value can be
 * collected.
 */
package com.ixravio.careaware.ibus.core.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MutableReferenceMapTest {

	static class Cache extends MutableReferenceMap<String, Object> {
		final List<String> created = new ArrayList<>();

		@Override
		protected Object initialValue(String key) {
			created.add(key);
			// Returning null for "none..." keys shows that a null is not stored, so each get for
			// such a key calls initialValue again.
			return key.startsWith("none") ? null : new Object();
		}
	}

	@Test
	void initialValueIsCreatedOncePerKeyAndNullIsNotStored() {
		Cache cache = new Cache();
		assertNull(cache.peek("a"));
		Object a = cache.get("a");
		assertSame(a, cache.get("a"));
		assertNull(cache.get("none"));
		assertNull(cache.get("none"));
		// "none" appears twice because its null result is never cached, while "a" was created only
		// once.
		assertEquals(List.of("a", "none", "none"), cache.created);
		assertEquals(1, cache.size());
		assertTrue(cache.containsValue(a));

		assertSame(a, cache.remove("a"));
		assertNull(cache.remove("a"));
		assertTrue(cache.isEmpty());
	}

	@Test
	void valuesStayWhilePinnedOrReachableAndGoOnceWeak() throws Exception {
		Cache cache = new Cache();
		Object repinned = new Object();
		cache.put("pinned", repinned);
		// Switching back to a strong reference keeps "pinned" even after the caller drops its own
		// reference.
		cache.useWeakReference(repinned);
		cache.useStrongReference(repinned);
		repinned = null;
		Object kept = new Object();
		cache.put("kept", kept);
		cache.useWeakReference(kept);
		Object weak = cache.get("weak");
		cache.useWeakReference(weak);
		weak = null;
		// "weak" leaves the map only after the collector clears it, so up to 100 rounds 10 ms
		// apart are tried.
		for (int i = 0; i < 100 && cache.containsKey("weak"); i++) {
			System.gc();
			Thread.sleep(10);
		}

		assertNull(cache.peek("weak"));
		assertEquals(2, cache.size());
		assertFalse(cache.containsKey("weak"));
		assertNotNull(cache.peek("pinned"));
		assertSame(kept, cache.peek("kept"));
		assertNotNull(cache.get("weak"));
		// The second "weak" entry comes from get recreating the collected value.
		assertEquals(List.of("weak", "weak"), cache.created);
	}
}
