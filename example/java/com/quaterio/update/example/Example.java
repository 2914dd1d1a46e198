/*
 * Runs one update-plug-in call from the command line. It builds a Configuration from the
 * arguments, starts the embedded host framework, creates the p2 profile and hands the
 * configuration to UpdateManager.INSTANCE. It can backdate the stored last-check time, then
 * dispatches on the command. Afterwards it lists the installed features and the last update date,
 * then stops the framework. Every UpdateManager call therefore sits between Host.start and
 * Host.stop.
 */
package com.quaterio.update.example;

import com.quaterio.update.Configuration;
import com.quaterio.update.P2Util;
import com.quaterio.update.UpdateManager;
import com.quaterio.update.ui.SilentUpdateDialog;

import java.util.Arrays;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * Calls the plug-in as an application does at start-up or from a menu:
 * 
 * <pre>
 * Example COMMAND METADATA_URL [ARTIFACT_URL [PRODUCT [USE_AUTHENTICATION [USER [PASSWORD [HARDWARE_CODE]]]]]]
 * </pre>
 * 
 * COMMAND is update, dialog, conditional, silent or check. -DdaysSinceLastCheck=N sets the stored date of
 * the last update check N days back first.
 */
public final class Example {

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: Example update|dialog|conditional|silent|check METADATA_URL [ARTIFACT_URL [PRODUCT"
					+ " [USE_AUTHENTICATION [USER [PASSWORD [HARDWARE_CODE]]]]]]");
			System.exit(2);
		}
		// Pads the arguments to eight entries with nulls so that every optional position reads as
		// null when it is absent. With only two arguments, indexes 2 to 7 are null: the artifact
		// URL falls back to the metadata URL, the product to "example" and the hardware code to 1.
		String[] arguments = Arrays.copyOf(args, 8);
		Configuration configuration = new Configuration();
		configuration.METADATA_REPOSITORY_URL = arguments[1];
		configuration.ARTIFACT_REPOSITORY_URL = arguments[2] != null ? arguments[2] : arguments[1];
		configuration.PRODUCT_NAME = arguments[3] != null ? arguments[3] : "example";
		// Boolean.valueOf gives false for null and for any text other than "true" in any case, so
		// leaving the flag out turns authentication off.
		configuration.USE_AUTHENTICATION = Boolean.valueOf(arguments[4]);
		String user = arguments[5] != null ? arguments[5] : "user";
		String password = arguments[6] != null ? arguments[6] : "secret";
		// A non-numeric hardware code throws NumberFormatException here, before the framework is
		// started.
		int hardwareCode = arguments[7] != null ? Integer.parseInt(arguments[7]) : 1;

		// The host must be running before the preference node below is written and before any
		// UpdateManager call.
		Host.start("example-host");
		Host.ensureProfile();
		UpdateManager.INSTANCE.setConfiguration(configuration);
		String days = System.getProperty("daysSinceLastCheck");
		if (days != null) {
			// Moves the stored check time back N whole days, at 86400000 ms per day; N=10 stores
			// now minus 864000000.
			long date = System.currentTimeMillis() - Long.parseLong(days) * 86400000L;
			ConfigurationScope.INSTANCE.getNode("com.in2soft.update").put("last-update-check", String.valueOf(date));
		}

		// Dispatches on the raw first argument. An unknown command only prints an error, and the
		// program still lists the features and exits with 0.
		switch (args[0]) {
		case "update":
			print(UpdateManager.INSTANCE.update(user, password, hardwareCode));
			break;
		case "dialog":
			print(UpdateManager.INSTANCE.openUpdateDialog(user, password, hardwareCode));
			break;
		case "conditional":
			print(UpdateManager.INSTANCE.conditionalUpdate(user, password, hardwareCode));
			break;
		case "silent":
			// The one-element array lets the lambda hand its status out; it stays null if
			// performUpdate returned null or the hook never ran.
			IStatus[] result = new IStatus[1];
			// Runs the silent update inside the workbench's start-up hook, as an application
			// would; the workbench closes as soon as the lambda returns.
			Host.runInWorkbench(() -> result[0] = new SilentUpdateDialog(null, user, password, hardwareCode).performUpdate());
			System.out.println(result[0] == null ? "status: none (nothing installed)" : "status: " + describe(result[0]));
			break;
		case "check":
			System.out.println("updates available: "
					+ P2Util.updatesAvailableForUser(user, password, hardwareCode, new NullProgressMonitor()));
			break;
		default:
			System.err.println("unknown command " + args[0]);
		}
		for (IInstallableUnit feature : UpdateManager.INSTANCE.getAllInstalledFeatures()) {
			System.out.println("installed: " + feature.getId() + " " + feature.getVersion());
		}
		System.out.println("last update: " + UpdateManager.INSTANCE.getLastUpdateDate());
		Host.stop();
		// Exits explicitly after stopping, so threads left over from the framework or the display
		// cannot keep the JVM alive.
		System.exit(0);
	}

	private static void print(IStatus status) {
		System.out.println("status: " + describe(status));
	}

	private static String describe(IStatus status) {
		// The plug-in's own statuses are shown by the name of their code enum, any other status by
		// its numeric severity and code; the message follows after a colon when there is one.
		String code = status instanceof com.quaterio.update.Status
				? ((com.quaterio.update.Status) status).code.name()
				: "severity " + status.getSeverity() + ", code " + status.getCode();
		return code + (status.getMessage() == null ? "" : ": " + status.getMessage());
	}
}
