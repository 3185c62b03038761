/*
 * Tests ScalingThreadPoolExecutor, built from a maximum thread count, a keep-alive and its unit, a
 * queue capacity and a thread name. It adds threads up to its maximum before queueing, rejects
 * tasks once the queue is full, and runs each task with the submitter's tenant context. It also
 * uses a metrics factory that is bound in ObjectLoader.DEFAULT while the pool is constructed.
 */
package com.ixravio.careaware.ibus.core.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.core.tenant.TenantContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ScalingThreadPoolExecutorTest {

	@Test
	void growsToItsMaximumBeforeQueueingAndThenRejects() throws Exception {
		ScalingThreadPoolExecutor pool = new ScalingThreadPoolExecutor(3, 60, TimeUnit.SECONDS, 1, "scaling");
		// Each blocking task signals started and then holds its thread until release is counted
		// down, so the pool size can be read while every thread is busy.
		CountDownLatch release = new CountDownLatch(1);
		Semaphore started = new Semaphore(0);
		Runnable blocking = () -> {
			started.release();
			try {
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		};
		List<Runnable> rejected = new CopyOnWriteArrayList<>();
		try {
			for (int i = 1; i <= 3; i++) {
				pool.execute(blocking);
				assertTrue(started.tryAcquire(5, TimeUnit.SECONDS));
				// After the i-th task starts, the pool size equals i and the queue is empty, so
				// threads 1, 2 and 3 are added before the queue is used.
				assertEquals(i, pool.getPoolSize());
				assertEquals(0, pool.getQueue().size());
			}
			// The fourth task finds all 3 threads busy and goes into the queue, which holds 1. The
			// fifth task is rejected.
			pool.execute(blocking);
			assertEquals(3, pool.getPoolSize());
			assertEquals(1, pool.getQueue().size());
			assertThrows(RejectedExecutionException.class, () -> pool.execute(blocking));

			assertThrows(NullPointerException.class, () -> pool.setRejectedExecutionHandler(null));
			// With a custom handler in place, the sixth task is passed to the handler instead of
			// causing a throw.
			pool.setRejectedExecutionHandler((r, e) -> rejected.add(r));
			pool.execute(blocking);
			assertEquals(1, rejected.size());
		} finally {
			release.countDown();
		}
		// The queued fourth task starts once the three blocked tasks are released.
		assertTrue(started.tryAcquire(5, TimeUnit.SECONDS));
		pool.shutdown();
		assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
		// Four tasks ran: the three started directly and the one that was queued. The two rejected
		// tasks never ran.
		assertEquals(4, pool.getCompletedTaskCount());
	}

	@Test
	void eachTaskRunsWithItsSubmittersContext() throws Exception {
		ExecutorService pool = new ScalingThreadPoolExecutor(1, 60, TimeUnit.SECONDS, 10, "scalingContext");
		try {
			String previous = TenantContext.Advanced.setKey("k1");
			try {
				assertEquals("k1", pool.submit(TenantContext::getKey).get(5, TimeUnit.SECONDS));
			} finally {
				TenantContext.Advanced.setKey(previous);
			}
			// After the key is reset, the next task on the same single thread sees null, so a
			// task's context does not stay on the worker thread.
			assertNull(pool.submit(TenantContext::getKey).get(5, TimeUnit.SECONDS));
		} finally {
			pool.shutdownNow();
		}
	}

	@Test
	void aBoundMetricsFactoryTimesEveryTask() throws Exception {
		List<Object> calls = new CopyOnWriteArrayList<>();
		IBusExecutorServiceMetricsFactory factory = (service, name) -> {
			calls.add(name);
			calls.add(service);
			return new IBusExecutorServiceMetrics() {
				@Override
				public ExecutorService monitor() {
					return service;
				}

				@Override
				public void bindToRegistryAndAddTimer() {
					calls.add("bound");
				}

				@Override
				public Runnable wrapWithTimer(Runnable runnable) {
					return () -> {
						calls.add("timed");
						runnable.run();
					};
				}
			};
		};
		// The factory is bound only around the constructor and unbound in finally. The pool keeps
		// using the metrics it obtained during construction.
		ObjectLoader.DEFAULT.bindToName(IBusExecutorServiceMetricsFactory.EXECUTOR_SERVICE_METRICS_FACTORY_NAME, factory);
		ThreadPoolExecutor pool;
		try {
			pool = new ScalingThreadPoolExecutor(1, 60, TimeUnit.SECONDS, 10, null);
		} finally {
			ObjectLoader.DEFAULT.unbindFromName(IBusExecutorServiceMetricsFactory.EXECUTOR_SERVICE_METRICS_FACTORY_NAME, factory);
		}
		try {
			// A null thread name reaches the factory as "Anonymous". The factory receives the pool
			// itself, and the metrics are bound during construction.
			assertEquals(List.of("Anonymous", pool, "bound"), calls);
			assertEquals("ran", pool.submit(() -> "ran").get(5, TimeUnit.SECONDS));
			// "timed" is the fourth entry, so each submitted task is wrapped by wrapWithTimer
			// before it runs.
			assertEquals("timed", calls.get(3));
		} finally {
			pool.shutdownNow();
		}
	}
}
