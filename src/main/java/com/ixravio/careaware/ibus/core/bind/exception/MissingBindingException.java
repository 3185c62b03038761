package com.ixravio.careaware.ibus.core.bind.exception;

import com.ixravio.careaware.ibus.core.observable.Observers;

/**
 * An exception class used by the loader framework to indicate a failure to find an object binding.
 */
public class MissingBindingException extends Exception {

	/**
	 * Every constructor notifies observers, so each instance is reported when it is created,
	 * whether or not it is ever thrown.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Notifies all observers and creates the exception.
	 */
	public MissingBindingException() {
		Observers.notify(this);
	}

	/**
	 * Notifies all observers and creates the exception.
	 * 
	 * @param message
	 *            The message to associate with this exception.
	 */
	public MissingBindingException(String message) {
		super(message);
		// Notification runs after the superclass constructor, so observers already see the message
		// and cause set.
		Observers.notify(this);
	}

	/**
	 * Notifies all observers and creates the exception.
	 * 
	 * @param message
	 *            The message to associate with this exception.
	 * @param cause
	 *            The exception that caused this exception to be thrown.
	 */
	public MissingBindingException(String message, Throwable cause) {
		super(message, cause);
		Observers.notify(this);
	}

	/**
	 * Notifies all observers and creates the exception.
	 * 
	 * @param cause
	 *            The exception that caused this exception to be thrown.
	 */
	public MissingBindingException(Throwable cause) {
		super(cause);
		Observers.notify(this);
	}
}
