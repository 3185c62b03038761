/*
 * Tests ContextualThreadFactory. A wrapping factory gives each new thread the tenant key present
 * when newThread was called. The factory's name prefix and daemon flag set thread names and the
 * daemon status; with no prefix, names start with "thread".
 */
package com.ixravio.careaware.ibus.core.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixravio.careaware.ibus.core.tenant.TenantContext;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ContextualThreadFactoryTest {

	/**
	 * Starts the thread and waits at most five seconds for the value it reports.
	 */
	private static String runOn(Thread thread, CompletableFuture<String> seen) throws Exception {
		thread.start();
		return seen.get(5, TimeUnit.SECONDS);
	}

	@Test
	void threadsRunWithTheContextOfTheirCreationUnlessWrappingIsOff() throws Exception {
		ContextualThreadFactory wrapping = new ContextualThreadFactory("ctf", true);
		// Wrapping is turned off, so threads from this factory run with no captured context.
		ContextualThreadFactory plain = new ContextualThreadFactory(null, false).wrapWithContext(false);
		CompletableFuture<String> wrapped = new CompletableFuture<>();
		CompletableFuture<String> unwrapped = new CompletableFuture<>();
		Thread first;
		Thread second;
		String previous = TenantContext.Advanced.setKey("k1");
		try {
			first = wrapping.newThread(() -> wrapped.complete(TenantContext.getKey()));
			// String.valueOf turns a null key into "null" so the future can be compared as a
			// string.
			second = plain.newThread(() -> unwrapped.complete(String.valueOf(TenantContext.getKey())));
		} finally {
			// The key is restored before either thread starts. "k1" in the wrapped thread
			// therefore proves it was captured when newThread was called.
			TenantContext.Advanced.setKey(previous);
		}
		assertEquals("k1", runOn(first, wrapped));
		assertEquals("null", runOn(second, unwrapped));

		assertEquals("ctf-1", first.getName());
		assertTrue(first.isDaemon());
		// Thread numbers keep counting per factory, so the next thread is "ctf-2".
		assertEquals("ctf-2", wrapping.newThread(() -> { }).getName());
		assertEquals("thread-1", second.getName());
		assertFalse(second.isDaemon());
	}
}
