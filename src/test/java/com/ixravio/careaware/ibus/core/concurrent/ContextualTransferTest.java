/*
 * Tests that tasks wrapped by IBusUtils.withContext, and proxies from ContextualProxy, run with
 * the tenant key and security state present when they were created. It also checks that the
 * running thread gets its own context back afterwards, even when the task throws or is re-entered.
 * captureUnder sets the key and the USER state for the moment a task is created, then restores the
 * earlier values. context() reports what a task sees as "key/personnelId".
 */
package com.ixravio.careaware.ibus.core.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.security.InternalSecurityState;
import com.ixravio.careaware.ibus.core.security.SecurityContext;
import com.ixravio.careaware.ibus.core.tenant.TenantContext;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

/** Context transfer through ContextualRunnable, ContextualCallable and ContextualProxy. */
class ContextualTransferTest {

	/**
	 * A security state with personnel id "p1", so captured contexts report "k1/p1".
	 */
	private static final InternalSecurityState USER = new InternalSecurityState.Builder().subjectType("USER").personnelId("p1").build();

	private static String context() {
		// Joins the tenant key and personnel id, for example "k1/p1", or "null/null" when neither
		// is set.
		return TenantContext.getKey() + "/" + SecurityContext.getPersonnelId();
	}

	private static <T> T captureUnder(String key, Supplier<T> wrap) {
		String previousKey = TenantContext.Advanced.setKey(key);
		InternalSecurityState previousState = SecurityContext.Advanced.setState(USER);
		try {
			// The wrapper is created inside this window, so it captures key plus USER; the finally
			// block then restores the caller's own values.
			return wrap.get();
		} finally {
			TenantContext.Advanced.setKey(previousKey);
			SecurityContext.Advanced.setState(previousState);
		}
	}

	@Test
	void wrappedTasksCarryTheContextOfTheirCreationToOtherThreads() throws Exception {
		CompletableFuture<String> seen = new CompletableFuture<>();
		Runnable runnable = captureUnder("k1", () -> IBusUtils.withContext((Runnable) () -> seen.complete(context())));
		Callable<String> callable = captureUnder("k1", () -> IBusUtils.withContext(ContextualTransferTest::context));
		// Wrapping an already wrapped task returns the same object.
		assertSame(runnable, IBusUtils.withContext(runnable));
		assertSame(callable, IBusUtils.withContext(callable));

		// A brand-new thread has none of this context, so "k1/p1" can only come from the wrapper.
		new Thread(runnable).start();
		assertEquals("k1/p1", seen.get(5, TimeUnit.SECONDS));
		CompletableFuture<String> called = new CompletableFuture<>();
		new Thread(() -> {
			try {
				called.complete(callable.call());
			} catch (Exception e) {
				called.completeExceptionally(e);
			}
		}).start();
		assertEquals("k1/p1", called.get(5, TimeUnit.SECONDS));
	}

	@Test
	void theRunningThreadGetsItsOwnContextBackEvenWhenTheTaskFails() throws Exception {
		Runnable failing = captureUnder("k1", () -> IBusUtils.withContext((Runnable) () -> {
			throw new IllegalStateException(context());
		}));
		Callable<String> callable = captureUnder("k1", () -> IBusUtils.withContext(ContextualTransferTest::context));
		String previous = TenantContext.Advanced.setKey("k2");
		try {
			// The exception message, built inside the task, shows the task ran with "k1/p1". The
			// next assertion shows the key "k2" is back afterwards.
			assertEquals("k1/p1", assertThrows(IllegalStateException.class, failing::run).getMessage());
			assertEquals("k2", TenantContext.getKey());
			assertEquals("k1/p1", callable.call());
			// The thread's own personnel id was never set, so it reports null once the callable
			// returns.
			assertEquals("k2/null", context());
			int[] calls = { 0 };
			Runnable[] reentrant = new Runnable[1];
			// The task runs itself once more from inside its own run; the calls counter stops it
			// at two levels.
			reentrant[0] = captureUnder("k1", () -> IBusUtils.withContext((Runnable) () -> {
				if (calls[0]++ == 0) {
					reentrant[0].run();
				}
			}));
			reentrant[0].run();
			// After the nested runs finish, the thread's own "k2/null" is back.
			assertEquals("k2/null", context());
		} finally {
			TenantContext.Advanced.setKey(previous);
		}
	}

	public interface Task {
		String run();

		String other();

		String fail();
	}

	@SuppressWarnings("deprecation")
	@Test
	void proxyAppliesTheContextToTheNamedMethodOnly() {
		Task task = new Task() {
			@Override
			public String run() {
				return context();
			}

			@Override
			public String other() {
				return context();
			}

			@Override
			public String fail() {
				throw new IllegalArgumentException("failed");
			}
		};
		// Only the method named "run" is given the captured context.
		Task proxy = captureUnder("k1", () -> ContextualProxy.newProxyInstance(task, Task.class, "run"));
		// Passing a proxy back in returns it unchanged.
		assertSame(proxy, ContextualProxy.newProxyInstance(proxy, Task.class, "run"));
		assertEquals("k1/p1", proxy.run());
		// "other" runs on the test thread's own context, which has neither key nor id set here.
		assertEquals("null/null", proxy.other());
		// The target's exception reaches the caller as the same IllegalArgumentException, not
		// wrapped in another type.
		assertEquals("failed", assertThrows(IllegalArgumentException.class, proxy::fail).getMessage());
		// Calling the proxy leaves the test thread's key as it was, still null.
		assertNull(TenantContext.getKey());
	}
}
