package com.ixravio.careaware.ibus.core.concurrent;

import com.ixravio.careaware.ibus.core.bind.SPILoader;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An object designed to facilitate the transfer of context from one thread to another. This implementation relies on implementations of
 * {@link ThreadLocalContext}.
 * 
 * @see ThreadLocalContext
 */
public class ContextualTransfer {

	/**
	 * Loaded once into a static list shared by every transfer. Every instance captures the same
	 * set of contexts.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static final List<ThreadLocalContext<Object>> CONTEXTS = (List) SPILoader.using(ThreadLocalContext.class).load();

	// copy of the values from the source thread to apply in the alternative thread
	private Map<ThreadLocalContext<Object>, Object> capturedValues = Collections.emptyMap();

	// temporary storage for the values associated with this thread, while we transitively reference the source thread.
	// Each thread keeps its own stack, one map per setContext that is not yet restored.
	private final ThreadLocal<Deque<Map<ThreadLocalContext<Object>, Object>>> tempValues = ThreadLocal.withInitial(ArrayDeque::new);

	/**
	 * Constructs a new ContextualTransfer and copies the internal bindings of the current thread. This class is meant to be subclassed.
	 */
	protected ContextualTransfer() {
		captureContext();
	}

	/**
	 * Copies the internal bindings of the current thread.
	 */
	protected void captureContext() {
		// The exact size with load factor 1 avoids rehashing. Insertion order keeps contexts
		// applied in load order.
		capturedValues = new LinkedHashMap<>(CONTEXTS.size(), 1f);
		for (ThreadLocalContext<Object> context : CONTEXTS) {
			capturedValues.put(context, context.getContext());
		}
	}

	/**
	 * Applies the captured values to the binding context of the current thread. It is important that all calls to this method include a corresponding call to
	 * {@link #restoreContext()} that guarantees execution.
	 */
	protected void setContext() {
		// Each setContext returns the thread's prior value, which is saved for restoreContext. A
		// second setContext before a restore saves its values on top of the first ones.
		Map<ThreadLocalContext<Object>, Object> saved = new LinkedHashMap<>(capturedValues.size(), 1f);
		for (Map.Entry<ThreadLocalContext<Object>, Object> entry : capturedValues.entrySet()) {
			ThreadLocalContext<Object> context = entry.getKey();
			saved.put(context, context.setContext(entry.getValue()));
		}
		tempValues.get().push(saved);
	}

	/**
	 * Restores the internal reference values to the previous values held by the current thread before the last call to {@link #setContext()}.
	 */
	protected void restoreContext() {
		// An extra restoreContext finds no saved values and does nothing.
		Map<ThreadLocalContext<Object>, Object> saved = tempValues.get().poll();
		if (saved != null) {
			for (Map.Entry<ThreadLocalContext<Object>, Object> entry : saved.entrySet()) {
				entry.getKey().setContext(entry.getValue());
			}
		}
	}
}
