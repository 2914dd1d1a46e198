/*
 * Exercises the conditional update by backdating the stored last-check time and driving its
 * dialogs. The asserted rules: under 7 days no check is asked; at 10 days a confirm dialog offers
 * a four-day skip box and "No update"; a stored skip still suppresses the question at 13 days. At
 * 20 days the text warns of a mandatory update in 10 days and the box is gone, and at 35 days
 * neither skip nor "No update" is offered. Closing the update dialog then reports a cancelled
 * mandatory check.
 */
package com.quaterio.update;

import static com.quaterio.update.DialogDriver.button;
import static com.quaterio.update.DialogDriver.labels;
import static com.quaterio.update.DialogDriver.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class ConditionalUpdateTest extends HostTestBase {

	/**
	 * An instance field, so each test starts with an empty record; confirmDialog appends three
	 * entries per dialog.
	 */
	private final List<Object> seen = new ArrayList<>();

	private static IStatus conditionalUpdate(long daysSinceLastCheck) {
		// An extra minute keeps the elapsed time clearly above N days; N=10 stores now minus
		// 864060000.
		long date = System.currentTimeMillis() - daysSinceLastCheck * 86400000L - 60000;
		ConfigurationScope.INSTANCE.getNode("com.in2soft.update").put("last-update-check", String.valueOf(date));
		return UpdateManager.INSTANCE.conditionalUpdate(USER, PASSWORD, HARDWARE);
	}

	/** Records the confirm dialog's text and whether it offers the skip box and "No update". */
	private DialogDriver.Step confirmDialog() {
		// Waits until the shell with "Perform update" is on top. It records the label text, the
		// skip box text (or ""), and whether "No update" exists. It presses nothing; the next step
		// acts on the same dialog.
		return shell -> {
			if (button(shell, "Perform update") == null) {
				return false;
			}
			seen.add(labels(shell).trim());
			seen.add(checkBox(shell));
			seen.add(button(shell, "No update") != null);
			return true;
		};
	}

	/** The text of the skip check box, or "" when there is none. */
	private static String checkBox(Shell shell) {
		for (Button button : DialogDriver.controls(shell, Button.class)) {
			if ((button.getStyle() & SWT.CHECK) != 0) {
				return button.getText();
			}
		}
		return "";
	}

	@Test
	void confirmDialogLeadsToTheUpdateDialogWhoseResultIsReturned() {
		install(repo("v1"));
		configure(repo("v2"));
		// Records the confirm dialog and accepts it. It then waits until the update dialog shows
		// Skip with an enabled "Perform update", meaning updates were found, and installs and
		// closes the result. The steps are queued before the call because the dialogs block inside
		// it.
		DialogDriver.drive(confirmDialog(), press("Perform update"),
				shell -> button(shell, "Skip") != null && button(shell, "Perform update").isEnabled(),
				press("Perform update"), press("Close"));

		assertEquals(Status.Code.APPLICATION_UPDATED_SUCCESSFUL, code(conditionalUpdate(10)));
		assertEquals(List.of("The last check for software updates was 10 days ago. Do you want to check for updates now?",
				"Do not ask again for 4 days", true), seen);
		assertEquals(Map.of("demo.feature.group", "2.0.0"), installed());
	}

	@Test
	void underSevenDaysNoCheckIsRequired() {
		assertEquals(Status.Code.NO_UPDATE_CHECK_REQUIRED, code(conditionalUpdate(6)));
	}

	@Test
	void skipBoxIsStoredAndHonouredUntilTheRequestThreshold() {
		DialogDriver.drive(press("Do not ask again for 4 days"), press("No update"));
		assertEquals(Status.Code.USER_CANCELED_OPTIONAL_UPDATE_CHECK, code(conditionalUpdate(10)));
		assertTrue(UpdateManager.INSTANCE.isSkipUpdateRequested());

		// While the skip stored at 10 days is in force, 13 days still needs no check.
		assertEquals(Status.Code.NO_UPDATE_CHECK_REQUIRED, code(conditionalUpdate(13)));

		DialogDriver.drive(confirmDialog(), press("No update"));
		assertEquals(Status.Code.USER_CANCELED_OPTIONAL_UPDATE_CHECK, code(conditionalUpdate(20)));
		assertEquals(List.of("The last check for software updates was 20 days ago. Please check for updates now: in 10 days"
				+ " the update becomes mandatory.", "", true), seen);
		// Answering the 20-day question clears the stored skip.
		assertFalse(UpdateManager.INSTANCE.isSkipUpdateRequested());
	}

	@Test
	void mandatoryUpdateCannotBeSkippedAndItsCancelIsMandatory() {
		install(repo("v1"));
		configure(repo("v2"));
		// Closes the update dialog through the shell rather than a button, after recording whether
		// Skip is enabled.
		DialogDriver.drive(confirmDialog(), press("Perform update"), shell -> {
			if (button(shell, "Skip") == null || !button(shell, "Perform update").isEnabled()) {
				return false;
			}
			seen.add(button(shell, "Skip").isEnabled());
			shell.close();
			return true;
		});

		assertEquals(Status.Code.USER_CANCELED_MANDATORY_UPDATE_CHECK, code(conditionalUpdate(35)));
		// Text, no skip box, no "No update" button, and a disabled Skip.
		assertEquals(List.of("The last check for software updates was 35 days ago. The update check is now mandatory.",
				"", false, false), seen);
		// The cancelled mandatory update leaves the profile on 1.0.0.
		assertEquals(Map.of("demo.feature.group", "1.0.0"), installed());

		// once installed, the mandatory update dialog can be closed
		DialogDriver.drive(press("Perform update"), shell -> button(shell, "Skip") != null && button(shell, "Perform update").isEnabled(),
				press("Perform update"), press("Close"));
		assertEquals(Status.Code.APPLICATION_UPDATED_SUCCESSFUL, code(conditionalUpdate(35)));
	}
}
