package com.ixravio.careaware.ibus.core.concurrent;

import com.ixravio.careaware.ibus.core.EnvironmentDetails;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.annotation.DataGroup;
import com.ixravio.careaware.ibus.core.annotation.DataName;
import com.ixravio.careaware.ibus.core.annotation.Environment;
import com.ixravio.careaware.ibus.core.bind.CustomLoader;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.core.bind.annotation.InjectExecutorService;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.lang.annotation.Annotation;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Initiates {@link ExecutorService} instances based on the {@link Environment} and the annotation
 * {@link InjectExecutorService} that is obtained from the injection context. Requests for an {@link Executor},
 * {@link ExecutorService} or {@link ScalingThreadPoolExecutor} get a {@link ScalingThreadPoolExecutor}; requests for a
 * {@link ScheduledExecutorService} get a scheduled thread pool.
 */
public class ExecutorServiceLoader extends CustomLoader {

	private static final I18N I18N = I18NFactory.createI18N(ExecutorServiceLoader.class);

	// this is the default loader that gets a set of executors and will create them given the context
	@Override
	@SuppressWarnings("unchecked")
	protected <C> C lookup(Class<C> klass, ObjectLoader loader, LoaderContext context) throws Exception {
		// Executor, ExecutorService and ScalingThreadPoolExecutor all get a scaling pool. Any
		// other class than these or ScheduledExecutorService gives null.
		if (klass == Executor.class || klass == ExecutorService.class || klass == ScalingThreadPoolExecutor.class) {
			final InjectExecutorService annotation = createAnnotation(loader, context.discoverAnnotation(InjectExecutorService.class));
			// shared may come from the environment property as well as the annotation, so
			// configuration alone can trigger this exception.
			if ((klass == ScalingThreadPoolExecutor.class) && annotation.shared())
				// sharing is only supported through the ExecutorService type
				throw new IllegalStateException(
						I18N.translate("cannotShareScalingExecutor",
								"You cannot directly inject a shared ScalingThreadPoolExecutor. You must inject the ExecutorService class to use sharing.")
						);

			// Creation is passed as a Callable, so SharedExecutorService.createExecutor decides
			// whether a new pool is built.
			return (C) onInstantiate(SharedExecutorService.createExecutor(loader, annotation, new Callable<ExecutorService>() {

				@Override
				public ExecutorService call() throws Exception {
					return new ScalingThreadPoolExecutor(annotation);
				}
			}));
		} else if (klass == ScheduledExecutorService.class) {
			final InjectExecutorService annotation = createAnnotation(loader, context.discoverAnnotation(InjectExecutorService.class));

			return (C) onInstantiate(SharedExecutorService.createExecutor(loader, annotation, new Callable<ExecutorService>() {

				@Override
				public ExecutorService call() throws Exception {
					// maxThreads becomes the core size of the scheduled pool. Its threads are
					// daemon, named from threadName and carry no context of their own: each task
					// runs with its submitter's context instead.
					return Executors.newScheduledThreadPool(annotation.maxThreads(), new ContextualThreadFactory(annotation.threadName(), true).wrapWithContext(false));
				}
			}));
		}
		return null;

	}

	static InjectExecutorService createAnnotation(ObjectLoader loader, final InjectExecutorService injected) {
		// available parms to tune:
		// time="1" unit="MINUTES" maxThreads="5" capacity="50" threadName="foo", shared="true"
		final String env = loader.lookupByAnnotation(Environment.class);

		final String group = loader.lookupByAnnotation(DataGroup.class);
		final String name = loader.lookupByAnnotation(DataName.class);
		// Both group and name must be non-empty. Otherwise the prefix has no service part. Group
		// "a" with name "b" gives "ibus.executor.a.b.poolSize"; otherwise the key is
		// "ibus.executor.poolSize".
		final String groupDotName = !(IBusUtils.isEmpty(group) || IBusUtils.isEmpty(name)) ? group + "." + name : "";
		// build a key prefix based on the name and group of the service if supplied
		final String keyPrefix = "ibus.executor." + (groupDotName.isEmpty() ? "" : groupDotName + ".");

		// Each method reads the environment on every call, so values are resolved when asked for,
		// not when this object is built.
		return new InjectExecutorService() {

			@Override
			public Class<? extends Annotation> annotationType() {
				return InjectExecutorService.class;
			}

			@Override
			public int maxThreads() {
				// The property wins over the annotation. With neither, the pool gets 1 thread.
				return EnvironmentDetails.getProperty(env, keyPrefix + "poolSize", injected != null ? injected.maxThreads() : 1);

			}

			@Override
			public long time() {
				// get the time (in seconds) represented by the property
				long property = TimeUnit.SECONDS.toMillis(IBusUtils.parseLong(EnvironmentDetails.getProperty(env, keyPrefix + "keepAliveTime"), 0));
				// if the property is found, use it. If not, use the injected supplied value. If the injected supplied value is null, simply use 1 minute.
				return (property > 0) ? property : injected != null ? injected.unit().toMillis(injected.time()) : TimeUnit.MINUTES.toMillis(1);
			}

			@Override
			public TimeUnit unit() {
				// must be milliseconds for time() to convert properly
				return TimeUnit.MILLISECONDS;
			}

			@Override
			public int capacity() {
				// Without an annotation or property the queue is effectively unbounded at
				// Integer.MAX_VALUE.
				return EnvironmentDetails.getProperty(env, keyPrefix + "poolCapacity", injected != null ? injected.capacity() : Integer.MAX_VALUE);
			}

			@Override
			public String threadName() {
				// A blank annotation name falls back to group.name, which may be empty.
				return EnvironmentDetails.getProperty(env, keyPrefix + "threadName",
						injected != null && !(IBusUtils.isBlank(injected.threadName())) ? injected.threadName() : groupDotName);
			}

			@Override
			public boolean shared() {
				// Sharing is off unless the property or the annotation turns it on.
				return EnvironmentDetails.getProperty(env, keyPrefix + "shared", injected != null ? injected.shared() : false);
			}
		};
	}
}
