// Stand-in for the maker's update and licence server, which cannot be had: it refuses every request.
package com.quaterio.update.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A small HTTP server on 127.0.0.1 that answers 403 (Forbidden) to every request and records the
 * path of each, so that a caller can read what was asked. Start it with
 * <code>java ... com.quaterio.update.server.RefusingLicenseServer PORT</code> or {@link #start(int)}.
 */
public final class RefusingLicenseServer {

	private final HttpServer server;
	private final List<String> paths = new CopyOnWriteArrayList<>();

	private RefusingLicenseServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			paths.add(exchange.getRequestURI().getRawPath());
			System.out.println("refused: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath());
			exchange.sendResponseHeaders(403, -1);
			exchange.close();
		});
	}

	/** Starts the server on PORT (0 picks a free one). */
	public static RefusingLicenseServer start(int port) throws IOException {
		RefusingLicenseServer licenseServer = new RefusingLicenseServer(port);
		licenseServer.server.start();
		return licenseServer;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The paths of the requests received so far, in order. */
	public List<String> getPaths() {
		return paths;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		RefusingLicenseServer licenseServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Refusing licence server stand-in on http://127.0.0.1:" + licenseServer.getPort() + "/");
	}
}
