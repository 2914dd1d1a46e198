package com.quaterio.update.ui;

import com.quaterio.network.proxy.ProxyAuthenticationRequiredException;
import com.quaterio.network.proxy.ProxyManager;
import com.quaterio.update.Messages;
import com.quaterio.update.P2Util;
import com.quaterio.update.UpdateManager;
import com.quaterio.update.exceptions.IncorrectSetupException;
import com.quaterio.update.exceptions.UpdateFailedException;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.equinox.p2.operations.Update;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Dialog that checks for available updates and installs those with a valid license (or no license
 * requirement) without user interaction, showing only progress and error dialogs.
 * 
 */
public class SilentUpdateDialog extends TitleAreaDialog implements IRunnableContext {

	/**
	 * Dates are stored with day precision only. A value read back is midnight of that day in the
	 * default time zone.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd"); //$NON-NLS-1$
	private String username;
	private String password;
	private int hardwareCode;
	private IStatus status;
	private Shell shell;

	public SilentUpdateDialog(Shell parentShell, String username, String password, int hardwareCode) {
		// A null parent falls back to the currently active shell.
		super(parentShell == null ? Display.getDefault().getActiveShell() : parentShell);

		this.username = username;
		this.password = password;
		this.hardwareCode = hardwareCode;
	}

	public IStatus performUpdate() {
		// Create a shell centered on the first monitor which is passed to the progress monitor
		Display display = PlatformUI.getWorkbench().getDisplay();
		// This shell is what getShell returns, so every progress dialog opened by runUpdateJob is
		// parented to it. Before performUpdate runs, getShell returns null.
		shell = new Shell(display);
		Point size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		Rectangle screen = display.getMonitors()[0].getBounds();
		// The shell is centred on the first monitor at its default size. For example, a 1920-wide
		// screen and a 200-wide shell give x = (1920 - 200) / 2 = 860.
		shell.setBounds((screen.width - size.x) / 2, (screen.height - size.y) / 2, size.x, size.y);
		
		// Check for updates and perform update if available
		final List<Update> availableUpdates = new ArrayList<Update>();
		try {
			runUpdateJob(true, false, Messages.UpdateDialog_CheckForUpdates, new IRunnableWithProgress() {

				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.setTaskName(Messages.UpdateDialog_UpdateRunning);
					// The work is split into three units. The first is reported before the network
					// test, so a failed test stops the bar at one third.
					monitor.beginTask(Messages.UpdateDialog_CheckForUpdates, 3);
					monitor.worked(1);
					if (!checkInternetConnection()) {
						// With no connection the list stays empty, so no update runs. The cache
						// step below still runs and still records today's date.
						return;
					}
					monitor.worked(1);
					availableUpdates.addAll(getAvailableUpdates(monitor));
					monitor.worked(1);
				}
			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		boolean validUpdatesExist = false;
			
		LOGGER.info("Checking if updates with valid license are available"); //$NON-NLS-1$
		
		// A single update with a valid or not-required license is enough to start the full update
		// run.
		for (Update update : availableUpdates) {
			P2Util.Validity updateValidity = P2Util.getValidity(update.replacement);
			if (updateValidity.equals(P2Util.Validity.VALID_LICENSE) || updateValidity.equals(P2Util.Validity.NO_LICENSE_REQUIRED)) {
				validUpdatesExist = true;
				break;
			}
		}
		
		// If there are available updates, run the update manager
		if (availableUpdates.size() > 0 && validUpdatesExist) {
			try {
				runUpdateJob(true, false, Messages.UpdateDialog_UpdateRunning, new IRunnableWithProgress() {

					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						monitor.beginTask(Messages.UpdateDialog_UpdateRunning, 1);
						executeUpdate(monitor);
						monitor.worked(1);

					}
				});
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			LOGGER.info("No (valid) updates are available for the user"); //$NON-NLS-1$
		}

		// After updating (or if no updates) clear the cache
		try {
			runUpdateJob(true, false, Messages.UpdateDialog_CleaningCache, new IRunnableWithProgress() {
				
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					
					// The date is saved whatever the outcome: no connection, no updates, or a
					// failed update.
					saveLastUpdatedCheckDate(new Date());
					
					P2Util.clearP2Cache();
					monitor.done();
				}
			});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		shell.dispose();
		// This is null unless executeUpdate ran. A check that found nothing or failed returns
		// null.
		return status;
	}

	private boolean checkInternetConnection() {

		long start = System.currentTimeMillis();
		LOGGER.log(Level.FINE, "*****  Performance ***** - Checking For Internet connection START: " + start + "ms"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The connection test is given this literal string, not the stored password.
		boolean canConnect = canConnect(username, "dummypassword"); //$NON-NLS-1$
		LOGGER.fine("Silent update: Testing network connection: " + canConnect); //$NON-NLS-1$
		if (!canConnect) {
			LOGGER.fine("Cannot connect to update site."); //$NON-NLS-1$
			return false;
		}
		long end = System.currentTimeMillis();
		LOGGER.log(Level.FINE, "*****  Performance ***** - Checking For Internet connection END: " + end + "ms");	 //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		long totalTime = end-start;
		LOGGER.log(Level.FINE, "*****  Performance ***** - Checking For Internet connection SUM: " + totalTime  +"ms" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return true;
	}

	
	/**
	 * Gets the available updates.
	 * @param monitor the progress for this operation
	 * @return the list of available updates, empty if none were found
	 */
	private List<Update> getAvailableUpdates(IProgressMonitor monitor) {
		long start = System.currentTimeMillis();
		LOGGER.log(Level.FINE, "*****  Performance ***** - Getting list of available updates START: " + start + "ms"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		monitor.setTaskName(Messages.UpdateDialog_CheckForUpdates);
		// This stays empty if getting the operation throws. The error is shown asynchronously and
		// the caller sees no updates.
		Update[] availableUpdates = new Update[0];
		try {
			UpdateOperation updateOperation = P2Util.getUpdateOperation(monitor, username, password, hardwareCode); 
			availableUpdates = updateOperation.getPossibleUpdates();
		} catch (IncorrectSetupException e) {
			setErrorMessage(MessageFormat.format(Messages.UpdateDialog_FailedUpdate, e.getMessage()));
		} catch (UpdateFailedException e) {
			setErrorMessage(MessageFormat.format(Messages.UpdateDialog_FailedUpdate, e.getMessage()));
		}
		long end = System.currentTimeMillis();
		LOGGER.log(Level.FINE, "*****  Performance ***** - Getting list of available updates END: " + end + "ms"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		long totalTime = end-start;
		LOGGER.log(Level.FINE, "*****  Performance ***** - Getting list of available updates SUM: " + totalTime  +"ms" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		final List<Update> updatesList = new ArrayList<Update>();
		// A null array from getPossibleUpdates is treated as no updates.
		if (availableUpdates != null) {
			for (Update update : availableUpdates)
				updatesList.add(update);
		}
		return updatesList;
	}

	/**
	 * Executes the update by calling {@link UpdateManager#update(IProgressMonitor, String, String, int)}.
	 * @param monitor to report progress back to the caller
	 */
	private void executeUpdate(IProgressMonitor monitor) {
		long start = System.currentTimeMillis();
		LOGGER.log(Level.FINE, "*****  Performance ***** - Running Update START: " + start + "ms"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		status = UpdateManager.INSTANCE.update(monitor, username, password, hardwareCode);

		if (status.getSeverity() == IStatus.ERROR) {
			String message = status.getMessage();
			
			// Using child status to get descriptive error message
			IStatus[] children = status.getChildren();
			if (children != null && children.length > 0) {
				// The last child's message is used because it gives the more descriptive error
				// text.
				message = children[children.length - 1].getMessage();
			}
			
			setErrorMessage(MessageFormat.format(Messages.UpdateDialog_FailedUpdate, message));
		}
		long end = System.currentTimeMillis();
		LOGGER.log(Level.FINE, "*****  Performance ***** - Running Update END: " + end + "ms"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		long totalTime = end-start;
		LOGGER.log(Level.FINE, "*****  Performance ***** - Running Update SUM: " + totalTime  +"ms" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Shows the error message in an error dialog, opened asynchronously on the UI thread.
	 */
	public void setErrorMessage(final String message) {
		// The runnables run with fork=true, so this may be called off the UI thread. The dialog is
		// queued on the display thread, and it reads status at the time it opens, not at the time
		// of the call.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				// a failed search has no status of its own: the message stands for it
				ErrorDialog.openError(Display.getDefault().getActiveShell(), Messages.UpdateDialog_Title, message,
						status != null ? status : new Status(IStatus.ERROR, "com.in2soft.update.p2.utils", message));
			}
		});
	}

	public IStatus getStatus() {
		return status;
	}

	private boolean canConnect(String username, String password) {
		URL metadataRepositoryUrl = P2Util.getConnectionTestURL(username, password);

		LOGGER.fine("Silent update: Testing network connection with url: " + metadataRepositoryUrl); //$NON-NLS-1$
		
		if (metadataRepositoryUrl == null) {
			return false;
		}
		
		boolean canConnect = true;
		try {
			canConnect = ProxyManager.INSTANCE.testConnection(metadataRepositoryUrl, new NullProgressMonitor());
		} catch (MalformedURLException e) {
			LOGGER.fine("Silent update: Incorrect test url " + metadataRepositoryUrl); //$NON-NLS-1$
			return false;
		} catch (ProxyAuthenticationRequiredException e) {
			LOGGER.fine(String.format("Proxy authentication error for update server url [%s]", metadataRepositoryUrl)); //$NON-NLS-1$
		}

		// A proxy authentication error leaves canConnect true, so the update check still goes
		// ahead. Only a null or malformed URL, or a failed test, yields false.
		return canConnect;
	}

	@Override
	public void run(boolean fork, boolean cancelable, IRunnableWithProgress runnable) throws InvocationTargetException,
			InterruptedException {
		// Unimplemented
	}

	public void runUpdateJob(boolean fork, boolean cancelable, final String title, IRunnableWithProgress runnable)
			throws InvocationTargetException, InterruptedException {
		// Set the title for the dialog
		ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(getShell()) {
			@Override
			protected void configureShell(Shell shell) {
				super.configureShell(shell);
				shell.setText(title);
			}
		};

		progressDialog.run(fork, cancelable, runnable);
	}

	@Override
	public Shell getShell() {
		return shell;
	}
	
	private static final String UPDATE_CHECK_STORAGE_ID = "com.quaterio.update";  //$NON-NLS-1$
	private static final String UPDATE_LAST_CHECK_ID = "lastUpdateCheck"; //$NON-NLS-1$

	// Logger for this class
	private static final Logger LOGGER = Logger.getLogger(SilentUpdateDialog.class.getName());

	/**
	 * Stores the supplied lastUpdateCheckDate in the preference store for use by {@link #getLastUpdatedCheckDate()}
	 * @param lastUpdateCheckDate
	 */
	private void saveLastUpdatedCheckDate(Date lastUpdateCheckDate) {
		Preferences prefs = ConfigurationScope.INSTANCE.getNode(UPDATE_CHECK_STORAGE_ID);
		// A null date is ignored and the stored value is left unchanged.
		if (lastUpdateCheckDate != null) {
			prefs.put(UPDATE_LAST_CHECK_ID, dateFormat.format(lastUpdateCheckDate));
			try {
				// Without flush the value would not reach the configuration store. A failure is
				// only logged at FINE.
				prefs.flush();
			} catch (BackingStoreException e) {
				LOGGER.log(Level.FINE, "Unable to save update preferences", e); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * Gets the last date the application updated was checked.
	 * @return the date set by {@link #saveLastUpdatedCheckDate(Date)} previously or null if not available
	 */
	public static Date getLastUpdatedCheckDate() {
		Preferences prefs = ConfigurationScope.INSTANCE.getNode(UPDATE_CHECK_STORAGE_ID);
		// This is null when no check was ever saved. Unparseable text also yields null.
		String dateString = prefs.get(UPDATE_LAST_CHECK_ID, null);
		Date lastUpdateCheckDate = null;
		if (dateString != null) {
			try {
				lastUpdateCheckDate = dateFormat.parse(dateString);
			} catch (ParseException e) {
				LOGGER.log(Level.FINE, "Unable to parse last update check date: " + dateString, e); //$NON-NLS-1$
			}
		}
		return lastUpdateCheckDate;
	}

}
