/*
 * Wraps an ExecutorService so that each task passes through IBusUtils.withContext before the
 * wrapped service sees it, whether it is submitted singly, in a batch or on a schedule. Lifecycle
 * calls go straight to the wrapped service, so shutting down this wrapper shuts down the delegate.
 * The scheduling methods reach the delegate through scheduled(), which casts it or throws. A
 * delegate that cannot schedule is therefore accepted at construction and fails only when a
 * schedule method is called.
 */
package com.ixravio.careaware.ibus.core.concurrent;

import com.ixravio.careaware.ibus.core.IBusUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * An {@link ExecutorService} that runs every task it is given with the context of the thread that submitted it.
 * Scheduling is supported when the wrapped service is a {@link ScheduledExecutorService}.
 */
public class ContextualExecutorService implements ScheduledExecutorService {

	/**
	 * The service that owns the threads and the lifecycle; it is fixed at construction, so every
	 * call reaches the same instance.
	 */
	private final ExecutorService delegate;

	/**
	 * @param delegate
	 *            The service that runs the tasks.
	 */
	public ContextualExecutorService(ExecutorService delegate) {
		this.delegate = delegate;
	}

	@Override
	public void execute(Runnable command) {
		// Wrapping happens at submit time, on the submitting thread, which is what ties each task
		// to its submitter's context rather than to the worker's.
		delegate.execute(IBusUtils.withContext(command));
	}

	@Override
	public Future<?> submit(Runnable task) {
		return delegate.submit(IBusUtils.withContext(task));
	}

	@Override
	public <T> Future<T> submit(Runnable task, T result) {
		return delegate.submit(IBusUtils.withContext(task), result);
	}

	@Override
	public <T> Future<T> submit(Callable<T> task) {
		return delegate.submit(IBusUtils.withContext(task));
	}

	@Override
	public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
		// The tasks are copied into a new wrapped list in iteration order, so the returned futures
		// follow the caller's collection order and the caller's collection is left unchanged.
		return delegate.invokeAll(withContext(tasks));
	}

	@Override
	public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException {
		return delegate.invokeAll(withContext(tasks), timeout, unit);
	}

	@Override
	public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
		return delegate.invokeAny(withContext(tasks));
	}

	@Override
	public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
			throws InterruptedException, ExecutionException, TimeoutException {
		return delegate.invokeAny(withContext(tasks), timeout, unit);
	}

	@Override
	public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
		// With a plain ExecutorService delegate, scheduled() throws UnsupportedOperationException
		// before the command is wrapped or queued.
		return scheduled().schedule(IBusUtils.withContext(command), delay, unit);
	}

	@Override
	public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
		return scheduled().schedule(IBusUtils.withContext(callable), delay, unit);
	}

	@Override
	public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
		// The command is wrapped once, so every repeated run uses the wrapper created here.
		return scheduled().scheduleAtFixedRate(IBusUtils.withContext(command), initialDelay, period, unit);
	}

	@Override
	public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
		return scheduled().scheduleWithFixedDelay(IBusUtils.withContext(command), initialDelay, delay, unit);
	}

	@Override
	public void shutdown() {
		// Shuts down the shared delegate itself; SharedExecutorService checks isShutdown and
		// replaces such a pool for the next caller that asks for it.
		delegate.shutdown();
	}

	@Override
	public List<Runnable> shutdownNow() {
		return delegate.shutdownNow();
	}

	@Override
	public boolean isShutdown() {
		return delegate.isShutdown();
	}

	@Override
	public boolean isTerminated() {
		return delegate.isTerminated();
	}

	@Override
	public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		return delegate.awaitTermination(timeout, unit);
	}

	private ScheduledExecutorService scheduled() {
		if (delegate instanceof ScheduledExecutorService) {
			return (ScheduledExecutorService) delegate;
		}
		throw new UnsupportedOperationException(delegate + " does not schedule tasks");
	}

	private static <T> List<Callable<T>> withContext(Collection<? extends Callable<T>> tasks) {
		// Sized to the input: an empty collection gives an empty list, and a null collection
		// throws NullPointerException at tasks.size().
		List<Callable<T>> wrapped = new ArrayList<>(tasks.size());
		for (Callable<T> task : tasks) {
			wrapped.add(IBusUtils.withContext(task));
		}
		return wrapped;
	}

	@Override
	public String toString() {
		return "ContextualExecutorService [" + delegate + "]";
	}
}
