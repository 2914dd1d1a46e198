// Stand-in for the maker's proxy library (com.quaterio.network.proxy), which no registry serves.
package com.quaterio.network.proxy;

/**
 * Thrown when the proxy answers 407 (Proxy Authentication Required).
 */
public class ProxyAuthenticationRequiredException extends Exception {

	public ProxyAuthenticationRequiredException(String message) {
		super(message);
	}
}
