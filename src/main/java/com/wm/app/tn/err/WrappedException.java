package com.wm.app.tn.err;

import java.util.Enumeration;

/**
 * Base of the product's checked exceptions that carry the exceptions that caused them. The first
 * wrapped exception becomes the cause; later ones are kept as suppressed exceptions, so all of
 * them show in the stack trace.
 */
public class WrappedException extends Exception {
	private static final long serialVersionUID = 1L;

	public WrappedException(String msg) {
		super(msg);
	}

	/**
	 * Wraps one exception. Null is ignored.
	 */
	public void addException(Exception e) {
		if (e == null) {
			return;
		}
		if (getCause() == null) {
			initCause(e);
		} else {
			addSuppressed(e);
		}
	}

	/**
	 * Wraps every exception of the enumeration, in order, such as a chain of SQLExceptions.
	 */
	public void addExceptions(Enumeration<?> exceptions) {
		if (exceptions == null) {
			return;
		}
		while (exceptions.hasMoreElements()) {
			Object o = exceptions.nextElement();
			if (o instanceof Exception) {
				addException((Exception) o);
			}
		}
	}
}
