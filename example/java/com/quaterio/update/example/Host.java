/*
 * Hosts an embedded Equinox framework inside a plain JVM so that the update plug-in runs as in an
 * application. start launches the framework once, with every data area under target/. It installs
 * each class-path entry and each example directory that has a bundle manifest, resolves them, and
 * starts them with providers before consumers. The shared context is then used by service, by
 * HostFrameworkUtilHelper and by runInWorkbench. ensureProfile and resetProfile manage the p2
 * profile named in the framework properties. All other calls belong between start and stop.
 */
package com.quaterio.update.example;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.framework.wiring.FrameworkWiring;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The host's part: one embedded Equinox per JVM with every bundle of the class path, this
 * plug-in (target/classes) and the example's host bundle, which contributes the product and
 * the com.quaterio.update extensions as an RCP application's plugin.xml does.
 */
public final class Host {

	/**
	 * The same id goes into eclipse.p2.profile and into the registry calls below, so the profile
	 * created here is the one the framework is told it runs from.
	 */
	public static final String PROFILE_ID = "ExampleProfile";

	/**
	 * The running framework's context. It is null before start and after stop, which
	 * HostFrameworkUtilHelper checks. It is package-visible so that the helper can read it.
	 */
	static BundleContext context;
	/**
	 * The root of this run's framework data; start sets it, and the profile methods read it for
	 * the installation folder.
	 */
	private static File area;

	private Host() {
	}

	/**
	 * Starts the framework once per JVM; its configuration, instance and p2 data live in
	 * target/AREA_NAME.
	 */
	public static synchronized BundleContext start(String areaName) throws Exception {
		// Later calls return the first context, so a different area name is ignored while the
		// framework runs.
		if (context != null) {
			return context;
		}
		area = new File("target", areaName).getAbsoluteFile();
		Map<String, String> properties = new HashMap<>();
		// The application class loader as parent, with boot delegation of every package, lets
		// bundles see all class-path classes. That is why those classes keep the application
		// loader and need HostFrameworkUtilHelper to find their bundle.
		properties.put("osgi.parentClassloader", "app");
		properties.put("org.osgi.framework.bootdelegation", "*");
		properties.put("osgi.configuration.area", new File(area, "configuration").toURI().toString());
		properties.put("osgi.instance.area", new File(area, "instance").toURI().toString());
		properties.put("osgi.user.area", new File(area, "user").toURI().toString());
		properties.put("osgi.install.area", new File(area, "install").toURI().toString());
		// A clean start discards cached state from earlier runs, noShutdown keeps the framework
		// alive after startup returns, and ignoreApp launches no application.
		properties.put("osgi.clean", "true");
		properties.put("osgi.noShutdown", "true");
		properties.put("eclipse.ignoreApp", "true");
		// Framework properties come only from this map, not from the JVM's system properties.
		properties.put("osgi.framework.useSystemProperties", "false");
		properties.put("eclipse.p2.data.area", new File(area, "p2").toURI().toString());
		properties.put("eclipse.p2.profile", PROFILE_ID);
		properties.put("eclipse.product", "com.quaterio.update.host.product");
		// Declares the service-loader extender and two service-loader capabilities on the system
		// bundle, so that bundles requiring them can resolve.
		properties.put("org.osgi.framework.system.capabilities.extra",
				"osgi.extender;osgi.extender=\"osgi.serviceloader.processor\";version:Version=\"1.0.0\","
						+ "osgi.serviceloader;osgi.serviceloader=\"org.slf4j.spi.SLF4JServiceProvider\","
						+ "osgi.serviceloader;osgi.serviceloader=\"com.github.weisj.jsvg.logging.LogManager\"");
		properties.put("org.osgi.framework.system.packages.extra",
				"org.w3c.css.sac;version=\"1.3.0\",org.w3c.css.sac.helpers;version=\"1.3.0\"");
		// p2 rewrites http repositories to https unless the application allows http (as eclipse.ini would)
		System.setProperty("p2.httpRule", System.getProperty("p2.httpRule", "allow"));
		// Must be set before startup, which reads these properties.
		EclipseStarter.setInitialProperties(properties);
		// the master password of Equinox's secure storage (where core.net keeps proxy passwords), as
		// an application without a password provider passes it with -eclipse.password
		File password = new File(area, "secure-storage-password");
		// The area must exist before the password file is written into it; startup then gets that
		// file through -eclipse.password.
		area.mkdirs();
		Files.writeString(password.toPath(), "host secure storage");
		BundleContext bundleContext = EclipseStarter.startup(new String[] { "-eclipse.password", password.getPath() }, null);

		// Candidates are every class-path entry plus the two example directories; entries without
		// a bundle manifest are skipped below.
		List<File> locations = new ArrayList<>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			locations.add(new File(entry).getAbsoluteFile());
		}
		locations.add(new File("example/host").getAbsoluteFile());
		locations.add(new File("example/batik-css").getAbsoluteFile());
		List<Bundle> installed = new ArrayList<>();
		for (File location : locations) {
			Manifest manifest = manifest(location);
			String symbolicName = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName");
			// Skips entries without a symbolic name and the framework's own bundle, which already
			// runs as the system bundle; a name with directives starts with "org.eclipse.osgi;".
			if (symbolicName != null && !symbolicName.startsWith("org.eclipse.osgi;") && !symbolicName.equals("org.eclipse.osgi")) {
				// A reference: location installs the entry in place, and HostFrameworkUtilHelper
				// rebuilds exactly this string to match a class to its bundle.
				installed.add(bundleContext.installBundle("reference:" + location.toURI()));
			}
		}
		// Published before resolving and starting, so that HostFrameworkUtilHelper can map classes
		// while activators run.
		context = bundleContext;
		// Resolves all bundles together; a bundle that fails stays INSTALLED and is passed over
		// when bundles are started.
		bundleContext.getBundle(0).adapt(FrameworkWiring.class).resolveBundles(installed);

		// providers before consumers: SCR first, equinox.security before core.net
		List<Bundle> order = new ArrayList<>();
		Set<Bundle> seen = new HashSet<>();
		// Seeds the order with these two bundles and their providers, so they start before every
		// other bundle.
		for (String first : new String[] { "org.apache.felix.scr", "org.eclipse.equinox.security" }) {
			for (Bundle bundle : installed) {
				if (first.equals(bundle.getSymbolicName())) {
					visit(bundle, seen, order);
				}
			}
		}
		for (Bundle bundle : installed) {
			visit(bundle, seen, order);
		}
		// Skips the system bundle, fragments, which cannot be started, and unresolved bundles.
		// STARTING admits bundles waiting for lazy activation.
		for (Bundle bundle : order) {
			if (bundle.getBundleId() != 0 && bundle.getHeaders().get("Fragment-Host") == null
					&& (bundle.getState() & (Bundle.RESOLVED | Bundle.STARTING)) != 0) {
				try {
					bundle.start();
				} catch (Exception e) {
					System.err.println("Host: " + bundle.getSymbolicName() + " not started: " + e);
				}
			}
		}
		return bundleContext;
	}

	/**
	 * Depth-first post-order over required wires: a bundle is appended only after its providers.
	 * If A requires B and B requires C, the order gets C, B, A. The seen set stops cycles and
	 * repeats. An unresolved bundle has no wiring and is appended alone.
	 */
	private static void visit(Bundle bundle, Set<Bundle> seen, List<Bundle> order) {
		if (!seen.add(bundle)) {
			return;
		}
		BundleWiring wiring = bundle.adapt(BundleWiring.class);
		if (wiring != null) {
			for (BundleWire wire : wiring.getRequiredWires(null)) {
				visit(wire.getProvider().getBundle(), seen, order);
			}
		}
		order.add(bundle);
	}

	private static Manifest manifest(File location) throws IOException {
		// For a directory, reads META-INF/MANIFEST.MF. A missing file, a missing directory, or a
		// jar without a manifest all give null.
		if (location.isDirectory()) {
			File file = new File(location, "META-INF/MANIFEST.MF");
			if (!file.isFile()) {
				return null;
			}
			try (InputStream in = new FileInputStream(file)) {
				return new Manifest(in);
			}
		}
		if (!location.isFile()) {
			return null;
		}
		// The false flag opens the jar without verifying signatures; only the manifest is read.
		try (JarFile jar = new JarFile(location, false)) {
			return jar.getManifest();
		}
	}

	public static <T> T service(Class<T> type) throws InterruptedException {
		// Waits up to 30 seconds for the service to appear; waitForService returns null on
		// timeout.
		ServiceTracker<T, T> tracker = new ServiceTracker<>(context, type, null);
		tracker.open();
		return tracker.waitForService(30000);
	}

	/**
	 * Creates the profile that p2 updates (eclipse.p2.profile) when it is absent.
	 */
	public static IProfile ensureProfile() throws Exception {
		// Reads the profile registry from the provisioning agent and adds the profile only when it
		// is missing, so repeated calls return the existing profile.
		IProfileRegistry registry = service(IProvisioningAgent.class).getService(IProfileRegistry.class);
		IProfile profile = registry.getProfile(PROFILE_ID);
		if (profile == null) {
			// Maps the JVM's amd64 to p2's x86_64; other architecture names pass through
			// unchanged.
			String arch = System.getProperty("os.arch").equals("amd64") ? "x86_64" : System.getProperty("os.arch");
			Map<String, String> properties = new HashMap<>();
			// Install folder and bundle-pool cache share one directory, which resetProfile deletes
			// as a whole.
			properties.put(IProfile.PROP_INSTALL_FOLDER, new File(area, "installation").getAbsolutePath());
			properties.put(IProfile.PROP_CACHE, new File(area, "installation").getAbsolutePath());
			properties.put(IProfile.PROP_ENVIRONMENTS, "osgi.os=linux,osgi.ws=gtk,osgi.arch=" + arch);
			profile = registry.addProfile(PROFILE_ID, properties);
		}
		return profile;
	}

	/**
	 * Removes the profile and its installation (bundle pool) and creates it empty.
	 */
	public static IProfile resetProfile() throws Exception {
		// The profile is removed before its files are deleted; ensureProfile then creates it again
		// empty.
		service(IProvisioningAgent.class).getService(IProfileRegistry.class).removeProfile(PROFILE_ID);
		Path installation = new File(area, "installation").toPath();
		if (Files.exists(installation)) {
			try (Stream<Path> paths = Files.walk(installation)) {
				// Reverse order puts deeper paths first, so files go before their directories;
				// failed deletes are ignored.
				paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
		return ensureProfile();
	}

	/**
	 * Runs a workbench, as an RCP application does, and hands its start-up hook to STARTUP; the
	 * workbench closes when STARTUP returns.
	 */
	public static void runInWorkbench(Runnable startup) {
		// the application container's context, which the workbench reads its arguments from
		ServiceRegistration<IApplicationContext> application = context.registerService(IApplicationContext.class,
				new IApplicationContext() {
					// The workbench reads its arguments from this registered context; it gets an
					// empty argument array, and every branding value is null.
					@Override
					public Map<String, Object> getArguments() {
						return Map.of(IApplicationContext.APPLICATION_ARGS, new String[0]);
					}

					@Override
					public void applicationRunning() {
					}

					@Override
					public String getBrandingApplication() {
						return null;
					}

					@Override
					public String getBrandingName() {
						return null;
					}

					@Override
					public String getBrandingDescription() {
						return null;
					}

					@Override
					public String getBrandingId() {
						return null;
					}

					@Override
					public String getBrandingProperty(String key) {
						return null;
					}

					@Override
					public Bundle getBrandingBundle() {
						return null;
					}

					@Override
					public void setResult(Object result, IApplication application) {
					}
				}, null);
		// Unregistering in finally means a failed workbench leaves no stale application context
		// for the next run.
		try {
			runWorkbench(startup);
		} finally {
			application.unregister();
		}
	}

	private static void runWorkbench(Runnable startup) {
		PlatformUI.createAndRunWorkbench(Display.getDefault(), new WorkbenchAdvisor() {
			@Override
			public String getInitialWindowPerspectiveId() {
				return null;
			}

			@Override
			public void postStartup() {
				// The hook runs after the workbench has started. Closing in finally lets
				// createAndRunWorkbench return even when the hook throws.
				try {
					startup.run();
				} finally {
					PlatformUI.getWorkbench().close();
				}
			}
		});
	}

	public static void stop() throws Exception {
		EclipseStarter.shutdown();
		// Clearing the context makes a later start launch a fresh framework and makes
		// HostFrameworkUtilHelper return empty.
		context = null;
	}
}
