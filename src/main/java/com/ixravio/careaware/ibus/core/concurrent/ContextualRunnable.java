package com.ixravio.careaware.ibus.core.concurrent;

import com.ixravio.careaware.ibus.core.IBusUtils;

/**
 * A {@link Runnable} that wraps another {@link Runnable} and transfers the context of its creation so that when it is run, it will execute with the same context
 * as when it was created.
 */
public class ContextualRunnable extends ContextualTransfer implements Runnable {

	private final Runnable runnable;

	/**
	 * Creates a ContextualRunnable object.
	 * 
	 * @param runnable
	 *            The {@link Runnable} to run.
	 */
	public ContextualRunnable(Runnable runnable) {
		this.runnable = runnable;
	}

	@Override
	public void run() {
		setContext();
		try {
			runnable.run();
		} finally {
			restoreContext();
		}
	}

	@Override
	public String toString() {
		return "ContextualRunnable [" + runnable + "]";
	}

	@Override
	public int hashCode() {
		return IBusUtils.hashCode(runnable);
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		} else if (object != null && this.getClass().equals(object.getClass())) {
			ContextualRunnable o = (ContextualRunnable) object;
			return IBusUtils.equal(runnable, o.runnable);
		}
		return false;
	}
}
