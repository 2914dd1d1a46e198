// Stand-in for the maker's proxy library (com.quaterio.network.proxy), which no registry serves.
package com.quaterio.network.proxy;

/**
 * Listener for changes of the proxy configuration; holds the configuration type.
 */
public interface ProxyConfigurationChangedListener {

	/**
	 * Host and port of an HTTP proxy.
	 */
	public static class ProxyConfiguration {
		public String host;
		public int port;

		public ProxyConfiguration(String host, int port) {
			this.host = host;
			this.port = port;
		}
	}
}
