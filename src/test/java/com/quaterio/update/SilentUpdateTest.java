/*
 * Runs the dialog-free update path four times inside one running workbench and compares every
 * outcome in a single list at the end. The four cases are a good update, an update whose artifact
 * is missing, an unreachable server and a server with no repository. Failure dialogs are answered
 * by queued steps that record their shell titles into the same list. Each title therefore sits
 * before the result of the call that raised it.
 */
package com.quaterio.update;

import static com.quaterio.update.DialogDriver.labels;
import static com.quaterio.update.DialogDriver.press;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaterio.update.example.Host;
import com.quaterio.update.ui.SilentUpdateDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.Test;

class SilentUpdateTest extends HostTestBase {

	/**
	 * Filled both by the dialog steps and by the workbench runnable, in the order events happen.
	 */
	private final List<Object> seen = new ArrayList<>();

	private static IStatus silentUpdate() {
		return new SilentUpdateDialog(null, USER, PASSWORD, HARDWARE).performUpdate();
	}

	/** One workbench per JVM, as in an application: every case runs inside it. */
	@Test
	void silentUpdateInstallsValidUpdatesAndReportsFailuresInARunningWorkbench() throws Exception {
		install(repo("v1"));
		String v2 = http("v2");
		String v3 = http("v3");
		String none = http("none");
		// Only shells showing the label "The update failed" match; each match records the shell's
		// title.
		DialogDriver.Step error = shell -> {
			if (!labels(shell).contains("The update failed")) {
				return false;
			}
			seen.add(shell.getText());
			return true;
		};
		// Two failure dialogs are expected: for the missing artifact and for the empty server, but
		// none for the unreachable one.
		DialogDriver.drive(error, press("OK"), error, press("OK"));

		Host.runInWorkbench(() -> {
			configure(v2);
			seen.add(code(silentUpdate()));
			seen.add(installed());
			try {
				// The runnable cannot throw checked exceptions, so a failed reset is rethrown
				// unchecked.
				Host.resetProfile();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			install(repo("v1"));
			// the metadata offers 2.0.0, but the artifact repository lacks its bundle
			Configuration configuration = configure(v2);
			configuration.ARTIFACT_REPOSITORY_URL = v3;
			UpdateManager.INSTANCE.setConfiguration(configuration);
			seen.add(silentUpdate().getSeverity());
			configure("http://127.0.0.1:1/none/");
			// Unreachable: performUpdate returns null and raises no failure dialog, hence the null
			// after the ERROR in the expected list.
			seen.add(silentUpdate());
			// the server answers, but holds no repository: the search fails
			configure(none);
			seen.add(silentUpdate());
			seen.add(installed());
		});

		assertEquals(Arrays.asList(Status.Code.APPLICATION_UPDATED_SUCCESSFUL, Map.of("demo.feature.group", "2.0.0"), "Software update",
				IStatus.ERROR, null, "Software update", null, Map.of("demo.feature.group", "1.0.0")), seen);
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		// Only the calendar day is compared, because the check date is stored at some moment
		// during the run.
		assertEquals(day.format(new Date()), day.format(SilentUpdateDialog.getLastUpdatedCheckDate()));
	}
}
