// Stand-in for the maker's proxy library (com.quaterio.network.proxy), which no registry serves.
package com.quaterio.network.proxy;

import com.quaterio.network.proxy.ProxyConfigurationChangedListener.ProxyConfiguration;

/**
 * Sets the proxy of the JVM (the http and https proxy system properties).
 */
public enum ProxySetter {
	INSTANCE;

	/**
	 * @param proxyConfiguration the proxy to use, or <code>null</code> to connect directly
	 */
	public void setProxyConfiguration(ProxyConfiguration proxyConfiguration) {
		for (String scheme : new String[] { "http", "https" }) {
			if (proxyConfiguration == null) {
				System.clearProperty(scheme + ".proxyHost");
				System.clearProperty(scheme + ".proxyPort");
			} else {
				System.setProperty(scheme + ".proxyHost", proxyConfiguration.host);
				System.setProperty(scheme + ".proxyPort", String.valueOf(proxyConfiguration.port));
			}
		}
	}
}
