/*
 * A checked exception for a wrong setup, carrying either a message or the underlying cause.
 */
package com.quaterio.update.exceptions;

public class IncorrectSetupException extends Exception {

	public IncorrectSetupException(String message) {
		super(message);
	}

	public IncorrectSetupException(Throwable cause) {
		super(cause);
	}
}
