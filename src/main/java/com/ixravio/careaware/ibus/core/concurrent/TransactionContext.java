package com.ixravio.careaware.ibus.core.concurrent;

import java.util.HashMap;
import java.util.Map;

/**
 * The attributes of the transaction that the current thread is working on, such as its tenant and subject, as
 * published by the contexts that hold them.
 */
public class TransactionContext {

	private static final ThreadLocal<Map<String, String>> ATTRIBUTES = ThreadLocal.withInitial(HashMap::new);

	private TransactionContext() {
	}

	/**
	 * @return the value of the attribute {@code key} in the current thread, or null.
	 */
	public static String getContext(String key) {
		return ATTRIBUTES.get().get(key);
	}

	public static class Advanced {

		private Advanced() {
		}

		/**
		 * Sets an attribute of the current thread; a null value clears it.
		 * 
		 * @return the previous value.
		 */
		public static String setContext(String key, String value) {
			return value == null ? ATTRIBUTES.get().remove(key) : ATTRIBUTES.get().put(key, value);
		}
	}
}
