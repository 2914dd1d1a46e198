/*
 * Plug-in lifecycle. Start records the shared instance and registers the trust engine as a
 * TrustEngine service, stop clears the instance, and log writes through the instance's log.
 */
package com.quaterio.update;

import java.util.Hashtable;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.service.security.TrustEngine;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle.
 */
public class Activator extends AbstractUIPlugin {

	// The shared instance
	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		// Registered with empty properties; the registration is not kept, and OSGi removes it when
		// the bundle stops.
		context.registerService(TrustEngine.class, new KPITTrustEngine(), new Hashtable<String, Object>());
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Writes the status to the log of this plug-in.
	 * 
	 * @param status
	 */
	public static void log(IStatus status) {
		// Throws NullPointerException before start or after stop, because getDefault is then null.
		getDefault().getLog().log(status);
	}
}
