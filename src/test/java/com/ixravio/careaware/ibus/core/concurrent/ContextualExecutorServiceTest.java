/*
 * Tests the executor wrapper from IBusUtils.withContext. Each task should see the tenant key the
 * submitter had when it submitted the task, whichever thread runs it. Shutdown and termination
 * calls go through to the wrapped pool. Scheduling calls work only when the wrapped pool is itself
 * a ScheduledExecutorService.
 */
package com.ixravio.careaware.ibus.core.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.tenant.TenantContext;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ContextualExecutorServiceTest {

	/**
	 * Reads the tenant key on whichever thread runs it, which is how each test sees the context
	 * the task ran under.
	 */
	private static final Callable<String> KEY = TenantContext::getKey;

	@Test
	void everyTaskRunsWithItsSubmittersContext() throws Exception {
		ExecutorService delegate = Executors.newSingleThreadExecutor();
		ExecutorService pool = IBusUtils.withContext(delegate);
		// Wrapping an already wrapped pool returns it unchanged instead of wrapping it twice.
		assertSame(pool, IBusUtils.withContext(pool));
		CompletableFuture<String> executed = new CompletableFuture<>();
		String previous = TenantContext.Advanced.setKey("k1");
		try {
			pool.execute(() -> executed.complete(TenantContext.getKey()));
			assertEquals("k1", executed.get(5, TimeUnit.SECONDS));
			// submit, invokeAll and invokeAny must each carry the key, not only execute.
			assertEquals("k1", pool.submit(KEY).get(5, TimeUnit.SECONDS));
			for (Future<String> future : pool.invokeAll(List.of(KEY, KEY))) {
				assertEquals("k1", future.get());
			}
			assertEquals("k1", pool.invokeAny(List.of(KEY)));
		} finally {
			TenantContext.Advanced.setKey(previous);
		}
		// Submitted after the key was restored, the task sees the submitter's new key. The test
		// expects null here, which assumes no key was set before it started.
		assertNull(pool.submit(KEY).get(5, TimeUnit.SECONDS));
		pool.shutdown();
		// Shutting down the wrapper shuts down the wrapped pool.
		assertTrue(delegate.isShutdown());
		assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
	}

	@Test
	void schedulingNeedsAScheduledDelegate() throws Exception {
		ExecutorService plain = IBusUtils.withContext(Executors.newSingleThreadExecutor());
		ScheduledExecutorService scheduled = IBusUtils.withContext(Executors.newSingleThreadScheduledExecutor());
		String previous = TenantContext.Advanced.setKey("k1");
		try {
			// The cast succeeds even for a plain pool, but scheduling on it throws
			// UnsupportedOperationException.
			assertThrows(UnsupportedOperationException.class,
					() -> ((ScheduledExecutorService) plain).schedule(KEY, 1, TimeUnit.MILLISECONDS));
			assertEquals("k1", scheduled.schedule(KEY, 1, TimeUnit.MILLISECONDS).get(5, TimeUnit.SECONDS));
			CompletableFuture<String> repeated = new CompletableFuture<>();
			// Repeated runs carry the key too. Only the first run completes the future; later runs
			// do nothing more.
			scheduled.scheduleWithFixedDelay(() -> repeated.complete(TenantContext.getKey()), 1, 1, TimeUnit.MILLISECONDS);
			assertEquals("k1", repeated.get(5, TimeUnit.SECONDS));
		} finally {
			TenantContext.Advanced.setKey(previous);
			// shutdownNow stops the repeating task so it does not outlive the test.
			plain.shutdownNow();
			scheduled.shutdownNow();
		}
	}

}
