// Stand-in for the maker's proxy library (com.quaterio.network.proxy), which no registry serves.
package com.quaterio.network.proxy;

import com.quaterio.network.proxy.ProxyConfigurationChangedListener.ProxyConfiguration;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Finds the proxy for a URI (the JDK's ProxySelector), tests connections and keeps the proxy
 * credentials entered in the AuthenticationDialog.
 */
public enum ProxyManager {
	INSTANCE;

	private String username;
	private String password;
	/** The proxy found by the last getProxyConfiguration, used by testConnection; null: the JVM's default. */
	private Proxy proxy;

	/**
	 * @return the HTTP proxy for the URI, or <code>null</code> when the connection is direct
	 */
	public ProxyConfiguration getProxyConfiguration(URI uri, IProgressMonitor monitor) {
		proxy = null;
		if (uri.getHost() == null) {
			return null; // a local (file:) repository needs no proxy
		}
		for (Proxy candidate : ProxySelector.getDefault().select(uri)) {
			if (candidate.type() == Proxy.Type.HTTP && candidate.address() instanceof InetSocketAddress) {
				proxy = candidate;
				InetSocketAddress address = (InetSocketAddress) candidate.address();
				return new ProxyConfiguration(address.getHostString(), address.getPort());
			}
		}
		return null;
	}

	/**
	 * Sends a request to the URL: any HTTP answer means the server is reachable.
	 * 
	 * @return <code>false</code> when the request fails
	 * @throws ProxyAuthenticationRequiredException when the proxy answers 407
	 */
	public boolean testConnection(URL url, IProgressMonitor monitor)
			throws MalformedURLException, ProxyAuthenticationRequiredException {
		try {
			URLConnection opened = proxy == null ? url.openConnection() : url.openConnection(proxy);
			if (!(opened instanceof HttpURLConnection)) {
				// a local (file:) repository is reachable when it can be read
				opened.getInputStream().close();
				return true;
			}
			HttpURLConnection connection = (HttpURLConnection) opened;
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			if (username != null) {
				String credentials = username + ":" + (password == null ? "" : password);
				connection.setRequestProperty("Proxy-Authorization",
						"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			}
			int responseCode = connection.getResponseCode();
			connection.disconnect();
			if (responseCode == HttpURLConnection.HTTP_PROXY_AUTH) {
				throw new ProxyAuthenticationRequiredException("Proxy authentication required for " + url);
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public void setCredentials(String username, String password) {
		this.username = username;
		this.password = password;
	}
}
