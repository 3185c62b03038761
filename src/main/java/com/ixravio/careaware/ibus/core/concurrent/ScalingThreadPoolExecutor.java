package com.ixravio.careaware.ibus.core.concurrent;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.core.bind.annotation.DefaultBinding;
import com.ixravio.careaware.ibus.core.bind.annotation.InjectExecutorService;
import com.ixravio.careaware.ibus.core.bind.annotation.InjectValue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The Class ScalingThreadPoolExecutor is a customized ThreadPoolExecutor that expands as much as possible until the max thread count is hit and then it requeues
 * until it accepts the rejected. The requeueing may if a true unbounded size could cause an outOfMemoryError.
 * <p>
 * Although working with this class will tend to simplify code it is not a universal solution. Instead, be aware that the thread pool is allowed to expand to meet
 * demand. Hence in the case of server overload a single request could go into the system and launch a command requiring 50 threads to run! Consider that the
 * steady state normal should be set in regards to the system load and the peaks the system is expected to be able to handle.
 * 
 * @see InjectExecutorService
 * @see SharedExecutorService#createExecutor
 */
@DefaultBinding(ScalingThreadPoolExecutor.class)
public class ScalingThreadPoolExecutor extends ThreadPoolExecutor {

	private final String threadName;
	private IBusExecutorServiceMetrics executorServiceMetrics;

	/**
	 * A Customized LinkedBlockingQueue to be used with ScalingThreadPoolExecutor. The only difference from a basic one is that when the queue is empty it tries to
	 * directly get run by threads that it already has. If those are unavailable it stops and lets the handler decide what to do. The handler is given access to a go
	 * around the queue if it really must.
	 */
	private static class ExecutorQueue extends LinkedBlockingQueue<Runnable> {

		private static final long serialVersionUID = -5487710645488200472L;
		/**
		 * Must be set before any task is offered, because offer dereferences it.
		 */
		private transient volatile ThreadPoolExecutor myExecutor;

		ExecutorQueue(int capacity) {
			super(capacity);
		}

		/**
		 * Offers the runnable to the queue if we can't just pass it off directly to inactive threads.
		 * 
		 * @param r
		 *            The Runnable to pass
		 * @return true if the runnable was added to the queue or false otherwise
		 */
		@Override
		public boolean offer(Runnable r) {
			// check to see if there are any free threads and add it only then. If not let the standard
			// offer it to the queue.
			int totalThreads = this.myExecutor.getPoolSize();
			// Both counts are read without locking and may already be out of date.
			int activeThreads = this.myExecutor.getActiveCount();

			// If there is empty and a free worker thread, the handler is not called and the thread must execute
			// it directly
			boolean retVal = false;
			// Returning false makes ThreadPoolExecutor start a new thread, up to maxThreads,
			// instead of queueing. Only an empty queue with an idle thread accepts. With 3 threads
			// and 3 active, a fourth thread starts.
			if (this.isEmpty() && activeThreads < totalThreads) {
				retVal = super.offer(r);
			}
			// If we reach here the executor is full, so hold off getting worked on until a thread is free
			return retVal;
		}

		/**
		 * Offers the runnable to queue without concern for existing threads. This can be called by the rejectExecution handler so even after checking for a free
		 * directly run it can try again in the future to pick up some work.
		 * 
		 * @param r
		 *            The Runnable to pass
		 * @return true if the runnable was added to the queue or false otherwise
		 */
		boolean offerFoReals(Runnable r) {
			// Skips the idle-thread check. Reached through the rejection handler once no new
			// thread could be added.
			return super.offer(r);
		}
	}

	/**
	 * Customized RejectedExecutionHandler. It attempts to requeue the command. If it doesn't make it on to the queue it sends it to the next handler provided
	 */
	private class RequeueExecutionHandler implements RejectedExecutionHandler {

		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {

			// After shutdown, rejected tasks are dropped without calling either handler.
			if (!e.isShutdown()) {
				boolean added = ((ExecutorQueue) e.getQueue()).offerFoReals(r);
				if (!added) {
					// The queue is at capacity, so the task goes to the second handler,
					// AbortPolicy by default.
					secondHandler.rejectedExecution(r, e);
				} else {
					// the core thread may not be started yet
					if (e.getPoolSize() == 0) {
						// Core threads may time out, so the pool can be empty. Without a started
						// thread, the queued task would wait with no worker.
						e.prestartCoreThread();
					}
				}
			}

		}
	}

	/**
	 * If the requeue handler fails, this secondary handler will be used. The default behavior is to throw an exception.
	 */
	private volatile RejectedExecutionHandler secondHandler = new ThreadPoolExecutor.AbortPolicy();

	/**
	 * Constructor used for injection.
	 *
	 * @param loader
	 *            - The loader that will be used to load the instance variables of this class.
	 * @param executorService
	 *            - The annotated injectable executor service that describes the configuration of the Thread Pool.
	 */
	@InjectValue
	private ScalingThreadPoolExecutor(ObjectLoader loader, @InjectValue(required = false) InjectExecutorService executorService) {
		// A missing annotation is allowed; createAnnotation then falls back to environment
		// properties and defaults.
		this(ExecutorServiceLoader.createAnnotation(loader, executorService));
	}

	/**
	 * A secondary constructor used to pass in an annotation var that was created by SharedExecutorService. Note that this actually completely configures the
	 * object.
	 * 
	 * @param annotation
	 *            the annotation
	 * @see InjectExecutorService
	 */
	ScalingThreadPoolExecutor(InjectExecutorService annotation) {
		// time() from createAnnotation is already in milliseconds to match unit(), so the two must
		// be passed together.
		this(annotation.maxThreads(), annotation.time(), annotation.unit(), annotation.capacity(), annotation.threadName());
	}

	/**
	 * Creates a configured instance of the thread pool executor. This does not use the annotation or environment, just the values passed in.
	 * 
	 * @param maxThreads
	 *            - Max number of threads- Note that regardless of what is set here, only one thread will be created to start because of the builtin ramp
	 *            scaling policy.
	 * @param keepAliveTime
	 *            - Amount of time after which a thread should time out if there is no request picked up.
	 * @param unit
	 *            - Time unit for keepAliveTime.
	 * @param capacity
	 *            - Amount of items that can be in the queue before it starts rejecting.
	 * @param threadName
	 *            - Name to be used for the thread
	 */
	public ScalingThreadPoolExecutor(int maxThreads, long keepAliveTime, TimeUnit unit, int capacity, String threadName) {
		// Core size 1, so threads beyond the first start only when the queue refuses an offer. The
		// factory does not wrap tasks because execute already wraps each one.
		super(1, maxThreads, keepAliveTime, unit, new ExecutorQueue(capacity),
				new ContextualThreadFactory(threadName, true).wrapWithContext(false));
		// "Anonymous" is used only for the metrics name. The thread factory applies its own
		// default.
		this.threadName = IBusUtils.isEmpty(threadName) ? "Anonymous" : threadName;
		// the queue needs this executor to decide whether to accept offers
		((ExecutorQueue) this.getQueue()).myExecutor = this;

		// Even the single core thread exits after keepAliveTime idle, so an idle pool holds no
		// threads.
		this.allowCoreThreadTimeOut(true);

		// set our own handler
		super.setRejectedExecutionHandler(new RequeueExecutionHandler());

		// Runs last so the queue and handler are in place when the metrics factory receives this
		// executor.
		tryStartMonitoring();
	}

	/**
	 * Sets the second rejectExecution handler. Do not pass a null value as it will throw a
	 * {@link NullPointerException} when plugged it with the queuing handler.
	 */
	@Override
	public void setRejectedExecutionHandler(RejectedExecutionHandler handler) {

		// Rejected up front, because a null second handler would otherwise fail only when the
		// queue is full.
		if (handler == null) {
			throw new NullPointerException();
		}

		// The requeue handler stays installed. Only the fallback it delegates to changes.
		this.secondHandler = handler;
	}

	/**
	 * Gets the second rejected execution handler.
	 */
	@Override
	public RejectedExecutionHandler getRejectedExecutionHandler() {
		return this.secondHandler;
	}

	/**
	 * Indirectly calls {@link IBusUtils#withContext(Runnable)} so that it will execute with the same supporting context when it is ran in the executors thread
	 * pool.
	 * <p>
	 * Adds timer if there is one.
	 */
	@Override
	public void execute(Runnable command) {
		if (executorServiceMetrics == null) {
			// Every task is wrapped with context here, which is why thread factory wrapping is
			// turned off.
			super.execute(IBusUtils.withContext(command));
		} else {
			super.execute(executorServiceMetrics.wrapWithTimer(IBusUtils.withContext(command)));
		}
	}

	/**
	 * Get the thread name
	 * 
	 * @return the name of the thread.
	 */
	public String getThreadName() {
		return this.threadName;
	}

	/**
	 * Try to start monitoring service by looking up the {@link IBusExecutorServiceMetricsFactory}. If there is one, this will have a metric added to it.
	 */
	private void tryStartMonitoring() {
		// Lookup a metric creator for putting the thread pool's info in some monitoring tool.
		IBusExecutorServiceMetricsFactory metricsFactory = ObjectLoader.DEFAULT
				.lookupByName(IBusExecutorServiceMetricsFactory.EXECUTOR_SERVICE_METRICS_FACTORY_NAME);
		// With no factory bound, executorServiceMetrics stays null and execute skips the timer.
		if (metricsFactory != null) {
			executorServiceMetrics = metricsFactory.newInstance(this, threadName);
			executorServiceMetrics.bindToRegistryAndAddTimer();
		}
	}
}
