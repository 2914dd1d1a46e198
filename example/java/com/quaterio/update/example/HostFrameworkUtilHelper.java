/*
 * Maps a class loaded by the application class loader back to the bundle installed from the same
 * class-path entry. It rebuilds the reference: location that Host.start used and scans the
 * installed bundles. An unknown class, or a call made before the framework runs, gives empty.
 */
package com.quaterio.update.example;

import java.io.File;
import java.security.CodeSource;
import java.util.Optional;

import org.osgi.framework.Bundle;
import org.osgi.framework.connect.FrameworkUtilHelper;

/**
 * The classes are loaded by the application class loader (boot delegation): maps a class to the
 * bundle installed from its class-path entry, so that FrameworkUtil.getBundle finds it.
 */
public class HostFrameworkUtilHelper implements FrameworkUtilHelper {

	@Override
	public Optional<Bundle> getBundle(Class<?> classFromBundle) {
		CodeSource codeSource = classFromBundle.getProtectionDomain().getCodeSource();
		if (Host.context == null || codeSource == null || codeSource.getLocation() == null) {
			return Optional.empty();
		}
		try {
			// Converting through File gives the same form as File.toURI in Host.start, including a
			// directory's trailing slash, so the two strings compare equal. A non-file URL throws
			// and falls through to empty.
			String location = "reference:" + new File(codeSource.getLocation().toURI()).toURI();
			for (Bundle bundle : Host.context.getBundles()) {
				if (location.equals(bundle.getLocation())) {
					return Optional.of(bundle);
				}
			}
		} catch (Exception e) {
			// not a file: no bundle
		}
		return Optional.empty();
	}
}
