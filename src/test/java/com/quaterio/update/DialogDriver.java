/*
 * Acts as a scripted user for SWT dialogs in tests. drive queues steps and schedules poll on the
 * display timer, which fires while a dialog's event loop runs on the UI thread. Each poll offers
 * the first pending step to the visible shells, newest first, and drops the step once it acts.
 * Polling repeats every 200 ms until no steps remain or the deadline passes. The static finders
 * walk the widget tree so that steps can find buttons, labels and tables.
 */
package com.quaterio.update;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Drives dialogs as a user would: each step waits (polled from display.timerExec) until it can act
 * on an open shell, the newest first, then acts. After a minute without progress every shell is closed, so a
 * broken dialog fails its test instead of hanging it.
 */
final class DialogDriver {

	/** A step returns false while the shell is not ready for it yet. */
	interface Step extends Predicate<Shell> {
	}

	/**
	 * Only the head step is ever tried; the list is a mutable copy because steps are removed as
	 * they succeed.
	 */
	private final List<Step> steps;
	/**
	 * Fixed one minute after the driver is created by drive.
	 */
	private final long deadline = System.currentTimeMillis() + 60000;

	private DialogDriver(Step... steps) {
		this.steps = new ArrayList<>(Arrays.asList(steps));
	}

	/** Starts driving; call before the code that opens the dialog. */
	static void drive(Step... steps) {
		DialogDriver driver = new DialogDriver(steps);
		// The first poll comes after 200 ms and fires only while something runs the display's
		// event loop, such as an open dialog.
		Display.getDefault().timerExec(200, driver::poll);
	}

	private void poll() {
		Display display = Display.getDefault();
		Shell[] shells = display.getShells();
		// Walks the shells from the end of getShells; at most one step acts per poll, so a step
		// that opens a new shell is followed by a poll that sees it.
		for (int i = shells.length - 1; i >= 0 && !steps.isEmpty(); i--) {
			if (!shells[i].isDisposed() && shells[i].isVisible() && steps.get(0).test(shells[i])) {
				steps.remove(0);
				break;
			}
		}
		// Past the deadline every shell is disposed so the blocked call returns, and no further
		// poll is scheduled.
		if (System.currentTimeMillis() > deadline) {
			for (Shell open : display.getShells()) {
				open.dispose();
			}
		} else if (!steps.isEmpty()) {
			display.timerExec(200, this::poll);
		}
	}

	/** Every control of this type inside PARENT, in widget order. */
	static <T extends Control> List<T> controls(Composite parent, Class<T> type) {
		// Depth-first pre-order: a matching composite comes before its own children.
		List<T> found = new ArrayList<>();
		for (Control control : parent.getChildren()) {
			if (type.isInstance(control)) {
				found.add(type.cast(control));
			}
			if (control instanceof Composite) {
				found.addAll(controls((Composite) control, type));
			}
		}
		return found;
	}

	/** The button with this text, or null. */
	static Button button(Composite parent, String text) {
		for (Button button : controls(parent, Button.class)) {
			// Mnemonic ampersands are dropped, so "&Close" matches "Close".
			if (text.equals(button.getText().replace("&", ""))) {
				return button;
			}
		}
		return null;
	}

	/** Presses the button with this text once it is there and enabled. */
	static Step press(String text) {
		return shell -> {
			Button button = button(shell, text);
			if (button == null || !button.isEnabled()) {
				return false;
			}
			// notifyListeners only sends the event, so a check or radio button's selection is
			// toggled first, as a click would do.
			if ((button.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
				button.setSelection(!button.getSelection());
			}
			button.notifyListeners(SWT.Selection, new Event());
			return true;
		};
	}

	static Table table(Composite parent) {
		List<Table> tables = controls(parent, Table.class);
		// The first table in widget order, or null when there is none.
		return tables.isEmpty() ? null : tables.get(0);
	}

	/** The texts of all labels, joined by newlines. */
	static String labels(Composite parent) {
		StringBuilder texts = new StringBuilder();
		for (Label label : controls(parent, Label.class)) {
			// Each label ends with a newline, so callers trim the result.
			texts.append(label.getText()).append('\n');
		}
		return texts.toString();
	}

	/** The rows of the shell's table, cells joined by " | ". */
	static List<String> rows(Shell shell) {
		List<String> rows = new ArrayList<>();
		Table table = table(shell);
		for (TableItem item : table.getItems()) {
			StringBuilder row = new StringBuilder();
			for (int column = 0; column < table.getColumnCount(); column++) {
				// Cells "a" and "b" give the row "a | b".
				row.append(column == 0 ? "" : " | ").append(item.getText(column));
			}
			rows.add(row.toString());
		}
		return rows;
	}
}
