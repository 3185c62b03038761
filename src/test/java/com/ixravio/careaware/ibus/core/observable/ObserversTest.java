/*
 * Checks the static Observers registry. An observer receives only notifications whose type matches
 * its getObservableType, and a binding failure in ObjectLoader is published as a
 * MissingBindingException. A CareAwareEvent keeps its attributes as an unmodifiable map. The
 * registry is static and shared, so each test removes its recorders in finally to keep them from
 * seeing later tests' notifications.
 */
package com.ixravio.careaware.ibus.core.observable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.core.bind.exception.MissingBindingException;
import com.ixravio.careaware.ibus.core.observable.CareAwareEvent.EventAttribute;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class ObserversTest {

	/**
	 * Has no binding, so asking ObjectLoader for it throws.
	 */
	interface Unbound {
	}

	/**
	 * Records each notification in arrival order; the copy-on-write list tolerates adds from other
	 * threads while a test reads it.
	 */
	static class Recorder<T> implements Observers.Observer<T> {
		final List<T> seen = new CopyOnWriteArrayList<>();
		private final Class<T> type;

		Recorder(Class<T> type) {
			this.type = type;
		}

		@Override
		public void notify(T observable) {
			seen.add(observable);
		}

		@Override
		public Class<T> getObservableType() {
			return type;
		}
	}

	@Test
	void observersAreToldOfBindingFailures() {
		Recorder<MissingBindingException> missing = new Recorder<>(MissingBindingException.class);
		Recorder<CareAwareEvent> events = new Recorder<>(CareAwareEvent.class);
		Observers.add(missing);
		Observers.add(events);
		try {
			// The thrown exception must be the very object delivered to the observer. The event
			// recorder must stay empty because the failure is not a CareAwareEvent.
			MissingBindingException e = assertThrows(MissingBindingException.class, () -> ObjectLoader.init("qa1").get(Unbound.class));
			assertEquals(List.of(e), missing.seen);
			assertTrue(events.seen.isEmpty());
		} finally {
			Observers.remove(missing);
			Observers.remove(events);
		}
	}

	@Test
	void eventsCarryTheirAttributesToObserversUntilRemoved() {
		Recorder<CareAwareEvent> events = new Recorder<>(CareAwareEvent.class);
		Observers.add(events);
		// Adding the same observer twice still gives one notification per event, as the
		// single-element list below checks.
		Observers.add(events);
		// ACTION is set twice and the last value wins. The null TENANT is left out of the
		// attribute map, which also carries the Type given to newInstance.
		CareAwareEvent event = CareAwareEvent.newInstance("audit").addAttribute(EventAttribute.ACTION, "start")
				.addAttribute(EventAttribute.TENANT, null).addAttribute(EventAttribute.ACTION, "stop");
		try {
			assertSame(event, Observers.notify(event));
			assertEquals(List.of(event), events.seen);
		} finally {
			Observers.remove(events);
		}
		// The recorder was removed, so this notification must leave its size at 1.
		Observers.notify(event);
		assertEquals(1, events.seen.size());

		assertEquals(Map.of("Type", "audit", "Action", "stop"), event.getAttributes());
		assertEquals("stop", event.getAttribute(EventAttribute.ACTION));
		// getAttributes returns a view that rejects writes.
		assertThrows(UnsupportedOperationException.class, () -> event.getAttributes().put("Error", "x"));
	}
}
