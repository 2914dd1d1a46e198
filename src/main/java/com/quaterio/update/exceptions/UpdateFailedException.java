/*
 * Wraps a failure cause and reports that cause's localized message as its own.
 */
package com.quaterio.update.exceptions;

public class UpdateFailedException extends Exception {

	public UpdateFailedException(Throwable cause) {
		super(cause);
	}

	@Override
	public String getLocalizedMessage() {
		return getCause().getLocalizedMessage();
	}
}
