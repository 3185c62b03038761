package com.ixravio.careaware.ibus.core.concurrent;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.annotation.Environment;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.core.bind.annotation.InjectExecutorService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

/**
 * Hands out the executors for {@link InjectExecutorService} injection points. A shared executor is created once per
 * configuration and environment and reused by every injection point that asks for the same one.
 */
final class SharedExecutorService {

	private static final Map<List<Object>, ExecutorService> SHARED = new HashMap<>();

	private SharedExecutorService() {
	}

	/**
	 * @param loader
	 *            The loader whose environment the executor belongs to.
	 * @param annotation
	 *            The resolved configuration of the executor.
	 * @param factory
	 *            Creates a new executor of that configuration.
	 * @return an executor that runs each task with the context of its submitter.
	 */
	static ExecutorService createExecutor(ObjectLoader loader, InjectExecutorService annotation, Callable<ExecutorService> factory) throws Exception {
		if (!annotation.shared()) {
			return IBusUtils.withContext(factory.call());
		}
		// the annotation may be created per injection point, so the key is built from its values
		List<Object> key = Arrays.asList(factory.getClass(), annotation.maxThreads(), annotation.time(), annotation.unit(), annotation.capacity(),
				annotation.threadName(), loader.lookupByAnnotation(Environment.class));
		synchronized (SHARED) {
			ExecutorService executor = SHARED.get(key);
			// a pool that one of its users shut down is replaced for the next
			if (executor == null || executor.isShutdown()) {
				executor = new ContextualExecutorService(factory.call());
				SHARED.put(key, executor);
			}
			return executor;
		}
	}
}
