/*
 * Shared fixture for the plug-in tests. Host.start runs once, and later classes get the running
 * context back. Before each test the profile and its installation are recreated, autoInstall is
 * cleared, the plug-in's preference node is emptied and the configuration points at repository v1.
 * The helpers build file or local http repository URLs, install a repository's features through
 * UpdateManager, and read back status codes and installed features.
 */
package com.quaterio.update;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaterio.update.example.Host;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the host (one Equinox per JVM, as the example does) and gives every test an empty profile,
 * a configuration on a local repository and fresh preferences.
 */
public abstract class HostTestBase {

	protected static final String USER = "user";
	protected static final String PASSWORD = "secret";
	protected static final int HARDWARE = 1;
	/**
	 * Created on first use, shared by all tests, and never stopped.
	 */
	private static HttpServer server;

	@BeforeAll
	static void startHost() throws Exception {
		Host.start("test-host");
	}

	@BeforeEach
	void resetHost() throws Exception {
		Host.resetProfile();
		System.clearProperty("autoInstall");
		// Drops the last-check time and the skip flag that an earlier test may have stored.
		ConfigurationScope.INSTANCE.getNode("com.in2soft.update").clear();
		configure(repo("v1"));
	}

	/** The configuration an application sets: both repositories at URL, no authentication. */
	protected static Configuration configure(String url) {
		Configuration configuration = new Configuration();
		configuration.METADATA_REPOSITORY_URL = url;
		configuration.ARTIFACT_REPOSITORY_URL = url;
		configuration.PRODUCT_NAME = "example";
		configuration.USE_AUTHENTICATION = false;
		UpdateManager.INSTANCE.setConfiguration(configuration);
		return configuration;
	}

	/** A repository of src/test/resources/repos as a file URL. */
	protected static String repo(String name) {
		return new File("src/test/resources/repos/" + name).getAbsoluteFile().toURI().toString();
	}

	/** The same repository served over http on 127.0.0.1. */
	protected static synchronized String http(String name) throws Exception {
		if (server == null) {
			// Port 0 lets the system choose a free port, which the returned URL reads back.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				// Maps the request path onto the repos directory; a request for /v2/x reads
				// src/test/resources/repos/v2/x.
				File file = new File("src/test/resources/repos", exchange.getRequestURI().getPath());
				byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
				// Missing files get 404, and -1 tells the server there is no body; an empty
				// existing file gets 200 with no body.
				exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			server.start();
		}
		// The trailing slash keeps the URL a directory.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name + "/";
	}

	/** Installs the group units of a repository into the empty profile, as -DautoInstall does. */
	protected static void install(String url) {
		configure(url);
		// autoInstall is set only around this update and cleared in finally, so a failed install
		// cannot leak it into the next test.
		System.setProperty("autoInstall", "true");
		try {
			assertEquals(Status.Code.APPLICATION_UPDATED_SUCCESSFUL, code(UpdateManager.INSTANCE.update(USER, PASSWORD, HARDWARE)));
		} finally {
			System.clearProperty("autoInstall");
		}
	}

	protected static Status.Code code(IStatus status) {
		// Gives null for statuses not created by the plug-in, so equality asserts fail instead of
		// throwing.
		return status instanceof Status ? ((Status) status).code : null;
	}

	/** The installed group units, id to version. */
	protected static Map<String, String> installed() {
		Map<String, String> result = new TreeMap<>();
		// A TreeMap keeps the ids sorted; a second version of the same id would overwrite the
		// first.
		for (IInstallableUnit unit : UpdateManager.INSTANCE.getAllInstalledFeatures()) {
			result.put(unit.getId(), unit.getVersion().toString());
		}
		return result;
	}
}
