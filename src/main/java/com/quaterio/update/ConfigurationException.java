/*
 * Checked exception whose only content is the message it is given.
 */
package com.quaterio.update;

public class ConfigurationException extends Exception {

	public ConfigurationException(String message) {
		super(message);
	}

}
