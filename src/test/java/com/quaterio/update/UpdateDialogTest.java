/*
 * Drives the interactive update dialog and the library code behind it. The cases are listing and
 * installing the licensed update, skipping, an empty list followed by a refresh, and errors from
 * unreachable or incomplete repositories. Update filters, the missing-license marker and the
 * mapping from p2 statuses to the library's codes are tested directly. Each test queues steps with
 * DialogDriver before opening the dialog, so the queued order must follow the order in which
 * shells and states appear. A step that returns false touches nothing. seen gathers what the steps
 * observed, for one comparison at the end.
 */
package com.quaterio.update;

import static com.quaterio.update.DialogDriver.press;
import static com.quaterio.update.DialogDriver.rows;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.junit.jupiter.api.Test;

class UpdateDialogTest extends HostTestBase {

	private final List<Object> seen = new ArrayList<>();

	/**
	 * JFace windows store themselves as their shell's data, so any shell not owned by a
	 * TitleAreaDialog gives null.
	 */
	private static String message(org.eclipse.swt.widgets.Shell shell) {
		return shell.getData() instanceof TitleAreaDialog ? ((TitleAreaDialog) shell.getData()).getMessage() : null;
	}

	private IStatus openUpdateDialog() {
		return UpdateManager.INSTANCE.openUpdateDialog(USER, PASSWORD, HARDWARE);
	}

	@Test
	void dialogListsUpdatesAndPerformUpdateInstallsTheLicensedOne() {
		install(repo("v1"));
		configure(repo("v2"));
		DialogDriver.drive(shell -> {
			// Waits until Perform update exists and is enabled, that is until the search has
			// filled the table.
			if (DialogDriver.button(shell, "Perform update") == null || !DialogDriver.button(shell, "Perform update").isEnabled()) {
				return false;
			}
			seen.addAll(rows(shell));
			Table table = DialogDriver.table(shell);
			// Records whether the second row's fifth column is drawn in the system gray, which the
			// 3.0.0 row without a license is expected to be.
			seen.add(table.getItem(1).getForeground(4).equals(Display.getDefault().getSystemColor(SWT.COLOR_GRAY)));
			return true;
		}, press("Perform update"), shell -> {
			if (DialogDriver.button(shell, "Close") == null) {
				return false;
			}
			seen.addAll(rows(shell));
			seen.add(DialogDriver.button(shell, "Perform update").isEnabled());
			return true;
		}, press("Close"));

		IStatus status = openUpdateDialog();

		assertEquals(Status.Code.APPLICATION_UPDATED_SUCCESSFUL, code(status));
		// Rows read name | current | new | description | state. After the install, the licensed
		// row says Installed, the other Not installed, and Perform update is disabled.
		assertEquals(List.of("Demo feature | 1.0.0 | 2.0.0 | Demo feature 2.0.0 | Pending",
				"Demo feature | 1.0.0 | 3.0.0 | Demo feature 3.0.0 | No license for this package", true,
				"Demo feature | 1.0.0 | 2.0.0 | Demo feature 2.0.0 | Installed",
				"Demo feature | 1.0.0 | 3.0.0 | Demo feature 3.0.0 | Not installed", false), seen);
		assertEquals(Map.of("demo.feature.group", "2.0.0"), installed());
	}

	@Test
	void searchEndsWhenNoModalParentCanBeFound() throws Exception {
		// an application may hand JFace a default modal parent that is null until its window opens
		Field field = Window.class.getDeclaredField("defaultModalParent");
		field.setAccessible(true);
		// Kept through reflection because Window offers no public getter, so finally can restore
		// it for the tests that follow.
		IShellProvider original = (IShellProvider) field.get(null);
		Window.setDefaultModalParent(() -> null);
		try {
			// The search must still finish and show its empty message although the parent provider
			// returns null.
			DialogDriver.drive(shell -> "No updates are available.".equals(message(shell)), press("Skip"));
			assertEquals(Status.Code.NO_UPDATES_AVAILABLE, code(openUpdateDialog()));
		} finally {
			Window.setDefaultModalParent(original);
		}
	}

	@Test
	void skipReturnsOptionalCancel() {
		install(repo("v1"));
		configure(repo("v2"));
		DialogDriver.drive(shell -> DialogDriver.button(shell, "Perform update").isEnabled(), press("Skip"));
		assertEquals(Status.Code.USER_CANCELED_OPTIONAL_UPDATE_CHECK, code(openUpdateDialog()));
		assertEquals(Map.of("demo.feature.group", "1.0.0"), installed());
	}

	@Test
	void nothingToUpdateResetsTheCheckDateAndRefreshSearchesAgain() {
		install(repo("v1"));
		// A stored check date of 0 makes the later assertion prove the date was written again.
		ConfigurationScope.INSTANCE.getNode("com.in2soft.update").put("last-update-check", "0");
		DialogDriver.drive(shell -> {
			if (!"No updates are available.".equals(message(shell))) {
				return false;
			}
			seen.add(rows(shell).size());
			return true;
		}, press("Skip"));
		assertEquals(Status.Code.NO_UPDATES_AVAILABLE, code(openUpdateDialog()));
		assertTrue(UpdateManager.INSTANCE.getLastUpdateCheckDate().getTime() > 0);

		DialogDriver.drive(shell -> "No updates are available.".equals(message(shell)),
				shell -> {
					// Switches to v2 while the empty dialog is open, so Refresh finds the two
					// offered versions.
					configure(repo("v2"));
					Menu menu = DialogDriver.table(shell).getMenu();
					// Show is fired first so that items added by a Show listener exist before they
					// are searched.
					menu.notifyListeners(SWT.Show, new Event());
					for (MenuItem item : menu.getItems()) {
						if ("Refresh".equals(item.getText())) {
							item.notifyListeners(SWT.Selection, new Event());
						}
					}
					return true;
				}, shell -> {
					if (rows(shell).isEmpty()) {
						return false;
					}
					seen.add(rows(shell).size());
					return true;
				}, press("Skip"));
		// Skipping with updates listed gives the optional-cancel code, unlike the first opening;
		// seen becomes [0, 2].
		assertEquals(Status.Code.USER_CANCELED_OPTIONAL_UPDATE_CHECK, code(openUpdateDialog()));
		assertEquals(List.of(0, 2), seen);
	}

	@Test
	void unreachableRepositoryShowsItsErrorAndAFailedInstallCanBeSkipped() {
		configure("http://127.0.0.1:1/none/");
		DialogDriver.drive(shell -> {
			// Casts without a check, so the first shell to appear must be a TitleAreaDialog.
			String error = ((TitleAreaDialog) shell.getData()).getErrorMessage();
			if (error == null) {
				return false;
			}
			seen.add(error);
			return true;
		}, press("Skip"));
		openUpdateDialog();
		assertEquals("Exception during preparation of update operation", seen.get(0));

		// the metadata offers 2.0.0, but the artifact repository lacks its bundle
		install(repo("v1"));
		Configuration configuration = configure(repo("v2"));
		configuration.ARTIFACT_REPOSITORY_URL = repo("v3");
		UpdateManager.INSTANCE.setConfiguration(configuration);
		seen.clear();
		// The first step presses Perform update at once. The error then replaces the listing, and
		// Skip ends the dialog with the profile still at 1.0.0.
		DialogDriver.drive(press("Perform update"), shell -> {
			String error = ((TitleAreaDialog) shell.getData()).getErrorMessage();
			if (error == null) {
				return false;
			}
			seen.add(error.startsWith("The update failed"));
			return true;
		}, press("Skip"));
		assertEquals(Status.Code.USER_CANCELED_OPTIONAL_UPDATE_CHECK, code(openUpdateDialog()));
		assertEquals(List.of(true), seen);
		assertEquals(Map.of("demo.feature.group", "1.0.0"), installed());
	}

	@Test
	void updateNamesAreListedWithTheirOwnProgressDialog() {
		install(repo("v1"));
		configure(repo("v2"));
		// v2 offers 2.0.0 and 3.0.0, so the feature id appears once per offered version.
		assertArrayEquals(new String[] { "demo.feature.group", "demo.feature.group" },
				P2Util.getAvailableUpdateNames(USER, PASSWORD, HARDWARE));
	}

	@Test
	void filterKeepsAnUpdateFromTheDialogsInstallUntilRemoved() throws Exception {
		install(repo("v1"));
		configure(repo("v2"));
		// Answers false only for 2.0.0, which keeps that update out of the install; 3.0.0 passes
		// the filter but has no license, so nothing is installed.
		UpdateFilter filter = (id, currentVersion, newVersion) -> !"2.0.0".equals(newVersion);
		assertTrue(UpdateManager.INSTANCE.addUpdateFilter(filter));
		try {
			UpdateOperation operation = P2Util.getUpdateOperation(new NullProgressMonitor(), USER, PASSWORD, HARDWARE);
			UpdateManager.INSTANCE.update(operation, new NullProgressMonitor());
			assertEquals(Map.of("demo.feature.group", "1.0.0"), installed());
		} finally {
			// Filters stay registered on the shared UpdateManager, so removal sits in finally;
			// true confirms it was present.
			assertTrue(UpdateManager.INSTANCE.removeUpdateFilter(filter));
		}
		UpdateOperation operation = P2Util.getUpdateOperation(new NullProgressMonitor(), USER, PASSWORD, HARDWARE);
		assertEquals(Status.Code.APPLICATION_UPDATED_SUCCESSFUL, code(UpdateManager.INSTANCE.update(operation, new NullProgressMonitor())));
		assertEquals(Map.of("demo.feature.group", "2.0.0"), installed());
	}

	@Test
	void missingLicenseIsReportedOnlyForRepositoriesModifiedForIt() throws Exception {
		install(repo("v1"));
		// an update that cannot be resolved gives a resolution result that collects statuses
		File other = new File("target/repos/other-modification");
		other.mkdirs();
		Files.writeString(new File(other, "content.xml").toPath(), Files.readString(Path.of("src/test/resources/repos/broken/content.xml"))
				.replace(P2Util.MODIFICATION_DUE_TO_MISSING_LICENSE, "other"));
		assertFalse(reportsMissingLicense(other.toURI().toString()));
		assertTrue(reportsMissingLicense(repo("broken")));
	}

	/**
	 * Looks only at the resolution result's direct children, ORing whether any message equals the
	 * marker constant.
	 */
	private static boolean reportsMissingLicense(String repository) throws Exception {
		configure(repository);
		IStatus result = P2Util.getUpdateOperation(new NullProgressMonitor(), USER, PASSWORD, HARDWARE).getResolutionResult();
		boolean reported = false;
		for (IStatus child : result.getChildren()) {
			reported |= P2Util.MODIFICATION_DUE_TO_MISSING_LICENSE.equals(child.getMessage());
		}
		return reported;
	}

	@Test
	void evaluateStatusMapsEachSeverity() {
		UpdateManagerImpl manager = new UpdateManagerImpl();
		String plugin = "test";
		IStatus cancel = new org.eclipse.core.runtime.Status(IStatus.CANCEL, plugin, "Canceled");
		assertEquals(Status.Code.APPLICATION_UPDATED_SUCCESSFUL,
				code(manager.evaluateStatus(org.eclipse.core.runtime.Status.OK_STATUS, true, null)));
		// With the second argument false, a cancel means no updates, even with the third argument
		// at 40.
		assertEquals(Status.Code.NO_UPDATES_AVAILABLE, code(manager.evaluateStatus(cancel, false, 40L)));
		assertEquals(Status.Code.USER_CANCELED_OPTIONAL_UPDATE_CHECK, code(manager.evaluateStatus(cancel, true, null)));
		// With it true, a cancel is optional for null or 29 and mandatory from 30, so the boundary
		// lies between 29 and 30.
		assertEquals(Status.Code.USER_CANCELED_OPTIONAL_UPDATE_CHECK, code(manager.evaluateStatus(cancel, true, 29L)));
		assertEquals(Status.Code.USER_CANCELED_MANDATORY_UPDATE_CHECK, code(manager.evaluateStatus(cancel, true, 30L)));
		// An error keeps its own message under the UPDATE_ERROR code.
		IStatus error = manager.evaluateStatus(new org.eclipse.core.runtime.Status(IStatus.ERROR, plugin, "broken"), true, null);
		assertEquals(Status.Code.UPDATE_ERROR, code(error));
		assertEquals("broken", error.getMessage());
		// Only the p2 code STATUS_NOTHING_TO_UPDATE makes an INFO status mean no updates; a
		// WARNING gives null.
		IStatus nothingToUpdate = new org.eclipse.core.runtime.Status(IStatus.INFO, plugin, UpdateOperation.STATUS_NOTHING_TO_UPDATE, "", null);
		assertEquals(Status.Code.NO_UPDATES_AVAILABLE, code(manager.evaluateStatus(nothingToUpdate, true, null)));
		assertNull(manager.evaluateStatus(new org.eclipse.core.runtime.Status(IStatus.WARNING, plugin, "warning"), true, null));
	}
}
