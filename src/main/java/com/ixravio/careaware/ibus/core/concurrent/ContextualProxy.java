package com.ixravio.careaware.ibus.core.concurrent;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * An instance of this class transfers the context of its creation so that when a method is invoked, it will execute with the same context as when it was created.
 */
@Deprecated
public class ContextualProxy extends ContextualTransfer implements InvocationHandler {

	private final Object object;
	private final String methodName;

	/**
	 * Creates a proxy of the provided object with the provided interface that is contextual to this transfer.
	 * 
	 * @param <T>
	 *            The type to proxy.
	 * @param object
	 *            The object to proxy.
	 * @param klass
	 *            The class to proxy.
	 * @param methodName
	 *            The name of the method that will, after using the context of this transfer object, delegate to the object. All other methods are directly
	 *            delegated.
	 * @return A contextual proxy of the provided object.
	 */
	public static <T> T newProxyInstance(T object, Class<T> klass, String methodName) {
		// prevents deep nesting due to repeated wrapping of the same object
		if (Proxy.isProxyClass(object.getClass())) {
			// An object that is already a contextual proxy is returned unchanged. It keeps the
			// context it first captured, not the caller's.
			InvocationHandler invocationHandler = Proxy.getInvocationHandler(object);
			if (invocationHandler instanceof ContextualProxy) {
				return object;
			}
		}
		// create a handler to wrap the object and use its context
		InvocationHandler handler = new ContextualProxy(object, methodName);
		// create a proxy that uses the handler as the delegator
		@SuppressWarnings("unchecked")
		T retVal = (T) Proxy.newProxyInstance(object.getClass().getClassLoader(), new Class<?>[] { klass }, handler);
		return retVal;
	}

	/**
	 * Creates a ContextualProxy object.
	 * 
	 * @param object
	 *            The object to proxy.
	 * @param methodName
	 *            The name of the method that will, after using the context of this transfer object, delegate to the object. All other methods are directly
	 *            delegated.
	 */
	public ContextualProxy(Object object, String methodName) {
		this.object = object;
		this.methodName = methodName;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// Matching is by name only, so every overload named methodName runs under the captured
		// context. All other methods skip the context switch.
		if (!methodName.equals(method.getName())) {
			try {
				return method.invoke(object, args);
			} catch (InvocationTargetException e) {
				// Unwraps the reflective wrapper so callers see the exception the target threw.
				throw e.getCause() == null ? e : e.getCause();
			}
		}
		// Each setContext must be paired with restoreContext in finally, or the calling thread
		// keeps the captured values.
		setContext();
		try {
			return method.invoke(object, args);
		} catch (InvocationTargetException e) {
			throw e.getCause() == null ? e : e.getCause();
		} finally {
			restoreContext();
		}
	}
}
