/*
 * Tests the library's calls that talk to a server rather than only reading a repository: the
 * preliminary hasUpdates check, the proxy setup with its connection test, and writing the
 * product's about text. One license server that refuses every request is started for the whole
 * class on a free port. authenticated clears the paths it recorded, so each test asserts only on
 * its own requests. The check is run against that server, against a scripted HttpServer and
 * against a base that is no URL. The proxy test points the JVM at a local HttpServer that always
 * answers 407, queues dialog steps that type credentials, and resets the proxy library and the
 * Eclipse proxy service in finally.
 */
package com.quaterio.update;

import static com.quaterio.update.DialogDriver.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaterio.network.proxy.ProxyManager;
import com.quaterio.network.proxy.ProxySetter;
import com.quaterio.update.example.Host;
import com.quaterio.update.exceptions.UpdateFailedException;
import com.quaterio.update.server.RefusingLicenseServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The maker's server (its refusing stand-in), the preliminary check, the proxy and the about text. */
class ServerAndProxyTest extends HostTestBase {

	/**
	 * Shared by all tests and never restarted, so its recorded paths pile up unless authenticated
	 * clears them.
	 */
	private static RefusingLicenseServer licenseServer;
	/**
	 * Root URL ending in a slash; credentials hashes this exact string, so expected paths must be
	 * built from the same value, slash included.
	 */
	private static String base;

	@BeforeAll
	static void startLicenseServer() throws Exception {
		// Port 0 lets the operating system choose a free port; getPort then reports the one
		// actually bound.
		licenseServer = RefusingLicenseServer.start(0);
		base = "http://127.0.0.1:" + licenseServer.getPort() + "/";
	}

	@AfterAll
	static void stopLicenseServer() {
		licenseServer.stop();
	}

	/**
	 * Turns authentication on in a fresh configuration and hands it to UpdateManager again so the
	 * changed flag is the one in use. Only then does it empty the server's path list, so later
	 * assertions see only requests from the calling test.
	 */
	private static void authenticated(String url) {
		Configuration configuration = configure(url);
		configuration.USE_AUTHENTICATION = true;
		UpdateManager.INSTANCE.setConfiguration(configuration);
		licenseServer.getPaths().clear();
	}

	/** The user's part of an authenticated URL: MD5 of base, password and hardware code in Base64 without / and =. */
	private static String credentials(String url) throws Exception {
		// The three strings are joined with no separator, so the URL must match the configured one
		// character for character. MD5 gives 16 bytes, which Base64 writes as 24 characters ending
		// in "=="; dropping "=" leaves 22, fewer if any "/" occurred, and "+" is kept.
		byte[] digest = MessageDigest.getInstance("MD5").digest((url + PASSWORD + HARDWARE).getBytes(StandardCharsets.UTF_8));
		return USER + ":" + Base64.getEncoder().encodeToString(digest).replace("/", "").replace("=", "");
	}

	@Test
	void preliminaryCheckAsksForTheInstalledUnitsAndAnswersTrueWhenRefused() throws Exception {
		install(repo("v1"));
		authenticated(base);
		// Even when the server refuses, the check answers true.
		assertTrue(P2Util.updatesAvailableForUser(USER, PASSWORD, HARDWARE, new NullProgressMonitor()));
		// Exactly one request is sent: the credentials segment, then example/1, then each
		// installed unit as id:version, then hasUpdates.
		assertEquals(List.of("/" + credentials(base) + "/example/1/demo:1.0.0/hasUpdates"), licenseServer.getPaths());
	}

	@Test
	void authenticatedRepositoriesAreRefusedSoListAndUpdateEndInTheirErrors() throws Exception {
		authenticated(base);
		IStatus status = UpdateManager.INSTANCE.update(USER, PASSWORD, HARDWARE);
		assertEquals(IStatus.ERROR, status.getSeverity());
		// The same refusal surfaces differently: update returns an ERROR status, while
		// getAvailableUpdates throws.
		assertThrows(UpdateFailedException.class, () -> UpdateManager.INSTANCE.getAvailableUpdates(USER, PASSWORD, HARDWARE));
		// Only the first request's prefix is checked; the message argument prints every recorded
		// path if it fails.
		assertTrue(licenseServer.getPaths().get(0).startsWith("/" + credentials(base) + "/example/"), String.valueOf(licenseServer.getPaths()));
	}

	@Test
	void hasUpdatesAnswerRules() throws Exception {
		// One answer is consumed per request, in order, so the three calls below see false, an
		// empty body and true; a fourth request would find the list empty.
		List<String> answers = new ArrayList<>(List.of("false", "", "true"));
		List<String> paths = new ArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			paths.add(exchange.getRequestURI().getRawPath());
			byte[] body = answers.remove(0).getBytes(StandardCharsets.UTF_8);
			// For HttpServer a length of -1 means no body at all, so the empty answer reaches the
			// client as a response with no content. The test expects that to count as no updates.
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			authenticated(url);
			assertFalse(P2Util.updatesAvailableForUser(USER, PASSWORD, HARDWARE, new NullProgressMonitor()));
			assertFalse(P2Util.updatesAvailableForUser(USER, PASSWORD, HARDWARE, new NullProgressMonitor()));
			assertTrue(P2Util.updatesAvailableForUser(USER, PASSWORD, HARDWARE, new NullProgressMonitor()));
			// This test installs nothing, so the unit segment between example/1 and hasUpdates is
			// a single "-".
			assertEquals("/" + credentials(url) + "/example/1/-/hasUpdates", paths.get(0));
		} finally {
			server.stop(0);
		}
		authenticated("no-url/");
		// A base that cannot be turned into a request also gives true.
		assertTrue(P2Util.updatesAvailableForUser(USER, PASSWORD, HARDWARE, new NullProgressMonitor()));
	}

	@Test
	void withoutProxyProxiesAreDisabledAndTheConnectionTestReachesTheServer() throws Exception {
		configure(http("v1"));
		// With no proxy found for the repository, setup leaves the service's proxies disabled.
		P2Util.proxySetup(null, USER, PASSWORD);
		assertFalse(Host.service(IProxyService.class).isProxiesEnabled());
		assertTrue(P2Util.testConnection(null));

		configure("http://127.0.0.1:1/none/");
		// Port 1 on the loopback address refuses connections, so the test reports false instead of
		// throwing.
		assertFalse(P2Util.testConnection(null));
		configure("no-url/");
		assertFalse(P2Util.testConnection(null));
	}

	@Test
	void proxyAskingForAuthenticationOpensTheDialogWhoseCredentialsReachTheProxyData() throws Exception {
		// Every request, whatever its path, gets 407 with a Basic challenge, so credentials never
		// satisfy it.
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
			exchange.sendResponseHeaders(407, -1);
			exchange.close();
		});
		proxy.start();
		int port = proxy.getAddress().getPort();
		IProxyService proxyService = Host.service(IProxyService.class);
		// These properties make the JDK's default ProxySelector return this server for http URIs.
		// The configured host below is therefore never contacted directly.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		try {
			configure("http://updates.example.invalid/repository/");
			// Two rounds are queued because the proxy keeps refusing: one is answered during
			// proxySetup and the other during testConnection below.
			DialogDriver.drive(enterCredentials(), press("OK"), enterCredentials(), press("OK"));
			P2Util.proxySetup(null, USER, PASSWORD);

			assertTrue(proxyService.isProxiesEnabled());
			List<String> proxyData = new ArrayList<>();
			for (IProxyData data : proxyService.getProxyData()) {
				// SOCKS entries are left out, so only the HTTP and HTTPS entries are compared,
				// both expected to carry the proxy's host, port and the typed credentials.
				if (!IProxyData.SOCKS_PROXY_TYPE.equals(data.getType())) {
					proxyData.add(data.getType() + " " + data.getHost() + ":" + data.getPort() + " " + data.getUserId() + "/" + data.getPassword());
				}
			}
			assertEquals(List.of("HTTP 127.0.0.1:" + port + " proxy-user/proxy-secret", "HTTPS 127.0.0.1:" + port + " proxy-user/proxy-secret"),
					proxyData);
			// the proxy still refuses: the connection test asks again and goes ahead
			assertTrue(P2Util.testConnection(null));
		} finally {
			proxy.stop(0);
			// Clears both proxy singletons so later tests start without a proxy or credentials.
			ProxySetter.INSTANCE.setProxyConfiguration(null);
			ProxyManager.INSTANCE.setCredentials(null, null);
			for (IProxyData data : proxyService.getProxyData()) {
				data.disable();
			}
			// disable only changes the returned objects, so they are passed back to setProxyData
			// before proxies are switched off as a whole.
			proxyService.setProxyData(proxyService.getProxyData());
			proxyService.setProxiesEnabled(false);
		}
	}

	private static DialogDriver.Step enterCredentials() {
		// Fills the first two Text controls, in widget order, with user and secret. A shell with
		// fewer than two is left untouched and the step reports false.
		return shell -> {
			List<Text> fields = DialogDriver.controls(shell, Text.class);
			if (fields.size() < 2) {
				return false;
			}
			fields.get(0).setText("proxy-user");
			fields.get(1).setText("proxy-secret");
			return true;
		};
	}

	@Test
	void aboutTextReachesTheProduct() {
		P2Util.setAboutText("Updated about text");
		// The text is read back from the running product's aboutText property.
		assertEquals("Updated about text", Platform.getProduct().getProperty("aboutText"));
	}
}
