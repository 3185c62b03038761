package com.ixravio.careaware.ibus.core.concurrent;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A factory for producing threads that will wrap their runnables with the context of this factory.
 *
 * @see IBusUtils#withContext(Runnable)
 */
public class ContextualThreadFactory implements ThreadFactory {

	private static final I18N I18N = I18NFactory.createI18N(ContextualThreadFactory.class);

	private final ThreadGroup group;
	private final AtomicInteger threadNumber = new AtomicInteger(1);
	private final String threadName;
	private final boolean daemon;
	/**
	 * Neither final nor volatile, so set it before the factory is handed to an executor.
	 */
	private boolean wrapWithContext = true;

	/**
	 * Creates and populates a factory.
	 *
	 * @param threadName
	 *            The name to be given to any thread created by this factory. If null or empty, it will assume a default value of <em>thread</em>.
	 * @param daemon
	 *            Whether to create new threads as daemon threads.
	 */
	public ContextualThreadFactory(final String threadName, boolean daemon) {
		// With a security manager present, threads join its group. Otherwise they join the
		// creating thread's group.
		SecurityManager s = System.getSecurityManager();
		this.group = s != null ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
		this.threadName = !(IBusUtils.isEmpty(threadName)) ? threadName : "thread";
		this.daemon = daemon;
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.ThreadFactory#newThread(java.lang.Runnable)
	 */
	@Override
	public Thread newThread(Runnable runnable) {
		return newThread(runnable, threadName);
	}

	/**
	 * Creates a {@link Thread} for executing the specified task, overriding the default thread name.
	 * 
	 * @param runnable
	 *            The {@code Runnable} task
	 * @param threadName
	 *            The thread name that overrides the default provided on construction
	 * @return A newly created thread
	 */
	public Thread newThread(Runnable runnable, String threadName) {
		// With wrapping off, the runnable is used unchanged.
		Runnable task = wrapWithContext ? IBusUtils.withContext(runnable) : runnable;
		// The counter is shared by both newThread overloads. With prefix "pool", names run pool-1,
		// pool-2 even if another call passes a different prefix.
		Thread retVal = new Thread(group, task, threadName + "-" + threadNumber.getAndIncrement());
		retVal.setDaemon(daemon);
		// Uncaught exceptions are logged with the thread name.
		retVal.setUncaughtExceptionHandler((thread, throwable) ->
                I18N.error("error.uncaught_ex", "Thread={0} threw an uncaught exception", throwable, thread.getName()));
		return retVal;
	}

	/**
	 * Whether to use {@link IBusUtils#withContext(Runnable)} on the runnables given to {@link #newThread(Runnable)}.
	 * 
	 * @param wrapWithContext
	 *            true if the passed in {@link Runnable} will be decorated to contain the context that this runnable had when we started.
	 * @return this factory
	 */
	public ContextualThreadFactory wrapWithContext(boolean wrapWithContext) {
		this.wrapWithContext = wrapWithContext;
		// Returns this so the call can be chained onto the constructor.
		return this;
	}

	/**
	 * Gets the name prefix for this factory.
	 * 
	 * @return the name of the thread.
	 */
	public String getThreadName() {
		return threadName;
	}
}
