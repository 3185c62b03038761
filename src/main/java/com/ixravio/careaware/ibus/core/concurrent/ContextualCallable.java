package com.ixravio.careaware.ibus.core.concurrent;

import com.ixravio.careaware.ibus.core.IBusUtils;

import java.util.concurrent.Callable;

/**
 * A {@link Callable} that wraps another {@link Callable} and transfers the context of its creation so that when it is invoked, it will execute with the same context
 * as when it was created.
 * 
 * @param <V> The type of object that the {@link #call()} method will return.
 */
public class ContextualCallable<V> extends ContextualTransfer implements Callable<V> {

	private final Callable<V> callable;

	/**
	 * Creates a ContextualCallable object.
	 * 
	 * @param callable
	 *            The {@link Callable} to call.
	 */
	public ContextualCallable(Callable<V> callable) {
		this.callable = callable;
	}

	@Override
	public V call() throws Exception {
		// The captured context applies only for the duration of the call. The finally block gives
		// the thread its own values back even when the callable throws.
		setContext();
		try {
			return callable.call();
		} finally {
			restoreContext();
		}
	}

	@Override
	public String toString() {
		return "ContextualCallable [" + callable + "]";
	}

	@Override
	public int hashCode() {
		// Hash and equality depend only on the wrapped callable, not on the captured context.
		return IBusUtils.hashCode(callable);
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		} else if (object != null && this.getClass().equals(object.getClass())) {
			ContextualCallable<?> o = (ContextualCallable<?>) object;
			return IBusUtils.equal(callable, o.callable);
		}
		return false;
	}
}
