/*
 * Checks how ObjectLoader fills fields annotated with InjectExecutorService. Each field gets a
 * pool of its declared type, sized and named from the annotation, then tuned by system properties
 * keyed by environment or by the DataGroup/DataName binding. Pools marked shared are reused across
 * loaders of the same environment, with the environment matched regardless of case, and are
 * replaced once shut down. A shared scaling pool makes instantiation fail. Each test shuts down
 * the pools it creates in a finally block, so no worker threads run on into later tests.
 */
package com.ixravio.careaware.ibus.core.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixravio.careaware.ibus.core.annotation.DataGroup;
import com.ixravio.careaware.ibus.core.annotation.DataName;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.core.bind.annotation.InjectExecutorService;
import com.ixravio.careaware.ibus.core.bind.exception.FailedInstantiationException;
import com.ixravio.careaware.ibus.core.security.InternalSecurityState;
import com.ixravio.careaware.ibus.core.security.SecurityContext;
import com.ixravio.careaware.ibus.core.tenant.TenantContext;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ExecutorServiceLoaderTest {

	/**
	 * Holds one field per injectable pool type. The plain ExecutorService field is expected to
	 * come back as a ScalingThreadPoolExecutor, and every test that instantiates the class must
	 * call shutdown.
	 */
	public static class Pools {
		@InjectExecutorService(maxThreads = 3, threadName = "pools")
		ExecutorService plain;
		@InjectExecutorService(maxThreads = 2)
		ScheduledExecutorService scheduled;
		/**
		 * time = 2 shows up as a keep-alive of 2 seconds when read back in SECONDS.
		 */
		@InjectExecutorService(maxThreads = 4, time = 2)
		ScalingThreadPoolExecutor scaling;

		void shutdown() {
			plain.shutdownNow();
			scheduled.shutdownNow();
			scaling.shutdownNow();
		}
	}

	/**
	 * The group and name bindings make "grp.svc" both the default thread name and the prefix for
	 * per-service properties.
	 */
	@DataGroup.Bind("grp")
	@DataName.Bind("svc")
	public static class Service {
		@InjectExecutorService
		ExecutorService pool;
	}

	public static class Shared {
		@InjectExecutorService(maxThreads = 2, threadName = "executorServiceLoaderTest", shared = true)
		ExecutorService pool;
	}

	/**
	 * Combining shared with the ScalingThreadPoolExecutor type makes newInstance throw, as
	 * aScalingPoolCannotBeShared asserts.
	 */
	public static class SharedScaling {
		@InjectExecutorService(shared = true)
		ScalingThreadPoolExecutor pool;
	}

	@Test
	void fieldsGetPoolsOfTheirTypeAndSize() throws Exception {
		Pools pools = ObjectLoader.init("qa1").newInstance(Pools.class);
		try {
			ScalingThreadPoolExecutor plain = assertInstanceOf(ScalingThreadPoolExecutor.class, pools.plain);
			assertEquals(3, plain.getMaximumPoolSize());
			assertEquals("pools", plain.getThreadName());
			assertEquals(4, pools.scaling.getMaximumPoolSize());
			assertEquals(2, pools.scaling.getKeepAliveTime(TimeUnit.SECONDS));
			// Scheduling a task and waiting for its result shows that the scheduled field holds a
			// working scheduler, not just an object of the right type.
			assertEquals("done", pools.scheduled.schedule(() -> "done", 1, TimeUnit.MILLISECONDS).get(5, TimeUnit.SECONDS));
		} finally {
			pools.shutdown();
		}
	}

	@Test
	void propertiesTuneThePoolsPerEnvironmentAndService() throws Exception {
		// The property names the environment as "QA7" while the loader is initialised with "qa7",
		// so the match ignores case. The qa1 pool keeps the annotation's maximum of 4.
		System.setProperty("ibus.executor.poolSize.QA7", "5");
		// Sets the keep-alive of the Service pool through its "grp.svc" binding. Both properties
		// are set before newInstance and cleared in finally so they reach no other test.
		System.setProperty("ibus.executor.grp.svc.keepAliveTime", "7");
		Pools qa7 = ObjectLoader.init("qa7").newInstance(Pools.class);
		Pools qa1 = ObjectLoader.init("qa1").newInstance(Pools.class);
		Service service = ObjectLoader.init("qa1").newInstance(Service.class);
		try {
			assertEquals(5, qa7.scaling.getMaximumPoolSize());
			assertEquals(4, qa1.scaling.getMaximumPoolSize());
			ScalingThreadPoolExecutor pool = (ScalingThreadPoolExecutor) service.pool;
			assertEquals(7, pool.getKeepAliveTime(TimeUnit.SECONDS));
			assertEquals("grp.svc", pool.getThreadName());
		} finally {
			System.clearProperty("ibus.executor.poolSize.QA7");
			System.clearProperty("ibus.executor.grp.svc.keepAliveTime");
			qa7.shutdown();
			qa1.shutdown();
			service.pool.shutdownNow();
		}
	}

	@Test
	void sharedPoolsAreReusedPerConfigurationAndEnvironment() throws Exception {
		ObjectLoader loader = ObjectLoader.init("qa1");
		ExecutorService pool = loader.newInstance(Shared.class).pool;
		ExecutorService other = ObjectLoader.init("qa2").newInstance(Shared.class).pool;
		try {
			assertInstanceOf(ContextualExecutorService.class, pool);
			// A child loader from newLoader and a loader for "QA1" both receive the same shared
			// instance, while the "qa2" loader gets its own.
			assertSame(pool, loader.newLoader().newInstance(Shared.class).pool);
			assertSame(pool, ObjectLoader.init("QA1").newInstance(Shared.class).pool);
			assertNotSame(pool, other);
			assertEquals("ran", pool.submit(() -> "ran").get(5, TimeUnit.SECONDS));
		} finally {
			pool.shutdownNow();
			other.shutdownNow();
		}
		// a shared pool that was shut down is replaced by a working one
		ExecutorService replaced = loader.newInstance(Shared.class).pool;
		assertNotSame(pool, replaced);
		assertEquals("ran", replaced.submit(() -> "ran").get(5, TimeUnit.SECONDS));
		replaced.shutdownNow();
		// Pools fields are not shared, so two instances from the same loader get distinct pools.
		Pools first = loader.newInstance(Pools.class);
		Pools second = loader.newInstance(Pools.class);
		assertNotSame(first.plain, second.plain);
		assertNotSame(first.scheduled, second.scheduled);
		first.shutdown();
		second.shutdown();
	}

	@Test
	void aScalingPoolCannotBeShared() {
		FailedInstantiationException e = assertThrows(FailedInstantiationException.class,
				() -> ObjectLoader.init("qa1").newInstance(SharedScaling.class));
		// Walks to the innermost cause because the loader wraps the IllegalStateException in one
		// or more exceptions.
		Throwable cause = e;
		while (cause.getCause() != null) {
			cause = cause.getCause();
		}
		assertInstanceOf(IllegalStateException.class, cause);
	}

	@Test
	void scheduledPoolThreadsKeepNoContextOfTheirOwn() throws Exception {
		Pools pools = ObjectLoader.init("qa1").newInstance(Pools.class);
		ScheduledExecutorService pool = pools.scheduled;
		// After state = null the state is reachable here only through the WeakReference, so the
		// final assertion can tell whether a pool thread still holds it.
		InternalSecurityState state = new InternalSecurityState.Builder().subjectType("USER").personnelId("p1").build();
		WeakReference<InternalSecurityState> firstState = new WeakReference<>(state);
		String previousKey = TenantContext.Advanced.setKey("k1");
		InternalSecurityState previousState = SecurityContext.Advanced.setState(state);
		state = null;
		try {
			// The first task runs with the submitter's tenant key "k1" and may create the pool
			// thread while that context is set.
			assertEquals("k1", pool.submit(TenantContext::getKey).get(5, TimeUnit.SECONDS));
		} finally {
			TenantContext.Advanced.setKey(previousKey);
			SecurityContext.Advanced.setState(previousState);
		}
		try {
			// Once the caller's context is restored, a scheduled task sees no tenant key, so
			// nothing from the earlier task stayed on the thread.
			assertNull(pool.schedule(TenantContext::getKey, 1, TimeUnit.MILLISECONDS).get(5, TimeUnit.SECONDS));
			// Up to 100 collection rounds 10 ms apart, about one second in all, give the collector
			// time to clear the reference. The loop stops as soon as it is cleared.
			for (int i = 0; i < 100 && firstState.get() != null; i++) {
				System.gc();
				Thread.sleep(10);
			}
			assertNull(firstState.get(), "a pool thread keeps the context of the task that started it");
		} finally {
			pools.shutdown();
		}
	}
}
