package com.quaterio.update;

import com.quaterio.update.exceptions.IncorrectSetupException;
import com.quaterio.update.exceptions.UpdateFailedException;
import com.quaterio.update.ui.ConfirmOrSkipUpdateDialog;
import com.quaterio.update.ui.UpdateDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.operations.Update;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.eclipse.jface.window.Window;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Preferences are flushed after every write. Filters and the performed flag live only as long as
 * this instance.
 */
public class UpdateManagerImpl implements UpdateManager {

	private static final String LAST_UPDATE = "last-update";
	private static final String LAST_UPDATE_CHECK = "last-update-check";
	private static final String SKIP_UPDATE_ENABLED = "skip-update-enabled";
	private static final String PREFERENCE_NODE_ID = "com.in2soft.update";
	private static final Logger LOGGER = LoggerFactory.getLogger(UpdateManagerImpl.class);

	private Set<UpdateFilter> updateFilters = new HashSet<UpdateFilter>();

	private Configuration configuration = new Configuration();

	private boolean updatePerformed = false;

	public UpdateManagerImpl() {
	}

	@Override
	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;

		// we also have to inject the configuration in P2Util
		Properties props = new Properties();
		props.setProperty(P2Util.METADATA_REPOSITORY_URL_PARAMETER, configuration.METADATA_REPOSITORY_URL);
		props.setProperty(P2Util.ARTIFACT_REPOSITORY_URL_PARAMETER, configuration.ARTIFACT_REPOSITORY_URL);
		props.setProperty(P2Util.USE_AUTHENTICATION, configuration.USE_AUTHENTICATION.toString());
		props.setProperty(P2Util.PRODUCT_NAME, configuration.PRODUCT_NAME);
		P2Util.setProperties(props);
	}

	@Override
	public Configuration getConfiguration() {
		return configuration;
	}

	@Override
	public Set<IInstallableUnit> getAllInstalledFeatures() {
		// A setup failure yields an empty set, so callers such as getFeatureByName see "nothing
		// installed" rather than an exception.
		try {
			return P2Util.getAllInstalledFeatures(new NullProgressMonitor());
		} catch (IncorrectSetupException e) {
			e.printStackTrace();
			return new HashSet<IInstallableUnit>();
		}
	}

	@Override
	public Date getLastUpdateCheckDate() {
		Preferences preferences = getPreferenceStore();
		// Stored as epoch milliseconds in text, as written by setLastUpdateCheckDate.
		String dateString = preferences.get(LAST_UPDATE_CHECK, null);
		Calendar calendar = Calendar.getInstance();
		if (dateString != null) {
			try {
				calendar.setTimeInMillis(Long.parseLong(dateString));
				return calendar.getTime();
			} catch (NumberFormatException e) {
				// Should not happen: Preference store has been side tracked,
				// otherwise no update check had ever happened
				Date today = calendar.getTime();
				// An unparsable value is overwritten with now, so the day count restarts at zero.
				setLastUpdateCheckDate(today);
				return today;
			}
		} else {
			// If no information is found for last update check:
			// assume last update check is today
			// (First use of update feature or clean install)
			Date today = calendar.getTime();
			// The first call persists now, so later calls count days from this moment.
			setLastUpdateCheckDate(today);
			return today;
		}
	}

	/**
	 * Get whether the user requested not to be asked for software update as
	 * long as possible
	 * 
	 * @return if true: do not ask as long as possible if false: Ask on every
	 *         software update check
	 */
	@Override
	public boolean isSkipUpdateRequested() {
		Preferences preferences = getPreferenceStore();
		// Defaults to false when nothing has been stored yet.
		return preferences.getBoolean(SKIP_UPDATE_ENABLED, false);
	}

	@Override
	public void setSkipUpdateRequested(boolean skipUpdateEnabled) {
		Preferences preferences = getPreferenceStore();
		preferences.putBoolean(SKIP_UPDATE_ENABLED, skipUpdateEnabled);
		try {
			// A failed flush is only logged. The value stays in the in-memory node for this
			// session.
			preferences.flush();
		} catch (BackingStoreException e) {
			LOGGER.warn("Exception during saving preferences", e);
		}
	}

	/**
	 * @return Preference store for storing last update check date in ConfigurationScope (plugin depended preferences)
	 */
	protected Preferences getPreferenceStore() {
		// Every read and write of the stored dates and the skip flag goes through this node.
		return ConfigurationScope.INSTANCE.getNode(PREFERENCE_NODE_ID);
	}

	@Override
	public Date getLastUpdateDate() {
		// Stored as epoch milliseconds by performPostUpdate after a successful update, null before.
		String dateString = getPreferenceStore().get(LAST_UPDATE, null);
		return dateString == null ? null : new Date(Long.parseLong(dateString));
	}

	@Override
	public IStatus update(String username, String password, int hardwareCode) {
		return update(new NullProgressMonitor(), username, password, hardwareCode);
	}

	/* (non-Javadoc)
	 * @see com.quaterio.update.UpdateManager#update(org.eclipse.core.runtime.IProgressMonitor, java.lang.String, java.lang.String, int)
	 */
	@Override
	public IStatus update(IProgressMonitor monitor, String username, String password, int hardwareCode) {
		LOGGER.debug("Triggering software update");
		IStatus status = P2Util.update(monitor, username, password, hardwareCode);

		return performPostUpdate(status);
	}

	/* (non-Javadoc)
	 * @see com.quaterio.update.UpdateManager#update(org.eclipse.equinox.p2.operations.UpdateOperation, org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public IStatus update(UpdateOperation updateOperation, IProgressMonitor monitor) {

		// Update all UpdateListeners with selected updates and keep those they let through
		updateOperation.setSelectedUpdates(informUpdateListeners(updateOperation.getSelectedUpdates()));

		// Triggering P2Util API
		IStatus status = P2Util.performUpdate(updateOperation, monitor);

		return performPostUpdate(status);
	}

	private IStatus performPostUpdate(IStatus updateStatus) {
		// If update was successful or nothing to update:
		// Anyway "touch" the update check date
		LOGGER.debug("Storing the date of the software update");
		// Only an OK status touches the check date. Any other status is returned unchanged, so the
		// day count keeps growing from the previous check.
		if (updateStatus.isOK()) {
			setLastUpdateCheckDate(new Date());

			// The code is checked only inside the OK branch, so a non-OK status carrying this code
			// is returned as is.
			if (updateStatus.getCode() == UpdateOperation.STATUS_NOTHING_TO_UPDATE) {
				return new Status(Status.Code.NO_UPDATES_AVAILABLE);
			} else {
				storeDate(LAST_UPDATE, new Date());
				LOGGER.debug("Clear p2 cache");
				// The cache is cleared only when something was updated.
				P2Util.clearP2Cache();

				return new Status(Status.Code.APPLICATION_UPDATED_SUCCESSFUL);
			}
		} else {
			// If user canceled the update -> do not set date of last update
			// check
			// If error occurred -> do not set date of last update check
			return updateStatus;
		}
	}

	/**
	 * Stores the date of the last update check in the preferences
	 * 
	 * @param date
	 */
	private void setLastUpdateCheckDate(Date date) {
		LOGGER.debug("Setting the last update check date to " + date);
		storeDate(LAST_UPDATE_CHECK, date);
	}

	private void storeDate(String key, Date date) {
		Preferences preferences = getPreferenceStore();
		// Written as epoch milliseconds so getLastUpdateCheckDate and getLastUpdateDate can parse it
		// back with Long.parseLong.
		preferences.put(key, String.valueOf(date.getTime()));
		try {
			preferences.flush();
		} catch (BackingStoreException e) {
			LOGGER.warn("Exception during saving preferences", e);
		}
	}

	@Override
	public Update[] getAvailableUpdates(String username, String password, int hardwareCode) throws IncorrectSetupException,
			UpdateFailedException {
		LOGGER.debug("Retrieving available software updates");
		return P2Util.getAvailableUpdates(username, password, hardwareCode);
	}

	@Override
	public Update[] getAvailableUpdates(IProgressMonitor monitor, String username, String password, int hardwareCode)
			throws IncorrectSetupException, UpdateFailedException {
		LOGGER.debug("Retrieving available software updates");
		return P2Util.getAvailableUpdates(monitor, username, password, hardwareCode);
	}

	@Override
	public IStatus conditionalUpdate(String username, String password, int hardwareCode) {
		LOGGER.debug("Triggering conditional software update depending to the time elapsed since last update");

		Date lastUpdateCheckDate = getLastUpdateCheckDate();
		Date today = Calendar.getInstance().getTime();
		// milliseconds per day
		long dateDiff = (today.getTime() - lastUpdateCheckDate.getTime()) / 86400000L;

		boolean skipUpdateRequested = isSkipUpdateRequested();

		// With ALLOW_SKIP 7 and REQUEST 14, day 10 shows the dialog only if skip is off, and day
		// 14 or later always shows it.
		if (dateDiff >= configuration.DAYS_2_REQUEST_UPDATE_ALLOW_SKIP
				&& (dateDiff >= configuration.DAYS_2_REQUEST_UPDATE || !skipUpdateRequested)) {
			// UpdateDialog should be shown...
			ConfirmOrSkipUpdateDialog dialog = new ConfirmOrSkipUpdateDialog(null, dateDiff, configuration);
			int returnCode = dialog.open();

			// If the user deselected the skip check box ->
			// save in preferences and ask immediately for updates
			setSkipUpdateRequested(dialog.isSkipUpdateEnabled());
			if (returnCode == Window.OK) {
				LOGGER.debug("User acknowledged update check");

				return openUpdateDialog(username, password, hardwareCode, dateDiff);

			} else {
				LOGGER.debug("User canceled update check in ConfirmOrSkipUpdateDialog");
				// Mandatory or optional cancel status, depending on the day count given to the
				// dialog.
				return dialog.getStatus();
			}
		} else {
			LOGGER.debug("Last software update " + dateDiff + " days ago " + "(skipUpdates = "
					+ skipUpdateRequested + ") => No action required");
			return new Status(Status.Code.NO_UPDATE_CHECK_REQUIRED);
		}
	}

	/**
	 * <p>Evaluate status after UpdateDialog was closed</p>
	 * 
	 * @param status status of the UpdateDialog
	 * @param hasUpdates whether updates were available
	 * @param dateDiff days since the last update check, may be null
	 * @return the evaluated status, or null for an unhandled severity
	 */
	protected IStatus evaluateStatus(IStatus status, boolean hasUpdates, Long dateDiff) {
		// Only these severities are mapped. Any other severity returns null.
		switch (status.getSeverity()) {
		case IStatus.OK:
			LOGGER.debug("Update operation finished (either nothing to update or update successful");
			return new Status(Status.Code.APPLICATION_UPDATED_SUCCESSFUL);
		case IStatus.INFO:
			LOGGER.debug("Nothing to update");
			return new Status(Status.Code.NO_UPDATES_AVAILABLE);
		case IStatus.CANCEL:
			if (!hasUpdates) {
				// If no updates available
				LOGGER.debug("Nothing to update");
				return new Status(Status.Code.NO_UPDATES_AVAILABLE);
			} else if (dateDiff != null && dateDiff >= configuration.DAYS_2_MANDATORY_UPDATE) {
				LOGGER.debug("User canceled mandatory update in AvailableUpdatesDialog");
				return new Status(Status.Code.USER_CANCELED_MANDATORY_UPDATE_CHECK);
			} else {
				// User canceled update dialog
				LOGGER.debug("User canceled optional update in AvailableUpdatesDialog");
				return new Status(Status.Code.USER_CANCELED_OPTIONAL_UPDATE_CHECK);
			}
		case IStatus.ERROR:
			LOGGER.debug("Update operation finished (either nothing to update or update successful");
			return new Status(Status.Code.UPDATE_ERROR, status.getMessage());
		default:
			break;
		}

		return null;
	}

	@Override
	public IStatus openUpdateDialog(String username, String password, int hardwareCode) {
		return openUpdateDialog(username, password, hardwareCode, null);
	}

	/**
	 * @param dateDiff days since the last update check as conditionalUpdate counts them, or null
	 *            when the dialog is opened on its own (a cancel is then optional)
	 */
	private IStatus openUpdateDialog(String username, String password, int hardwareCode, Long dateDiff) {
		LOGGER.debug("Opening the UpdateDialog");
		UpdateDialog updateDialog = new UpdateDialog(null, username, password, hardwareCode);
		updateDialog.setUpdateMandatory(dateDiff != null && dateDiff >= configuration.DAYS_2_MANDATORY_UPDATE);
		updateDialog.open();

		IStatus status = evaluateStatus(updateDialog.getStatus(), updateDialog.hasUpdates(), dateDiff);
		// This match relies on Status reporting the Status.Code ordinal as its code.
		if (status.getCode() == Status.Code.NO_UPDATES_AVAILABLE.ordinal()) {
			// If no updates available -> reset update check date
			setLastUpdateCheckDate(new Date());
		}
		return status;
	}

	/**
	 * Inform all available update listeners with the selected updates
	 * 
	 * @param updates
	 */
	protected Update[] informUpdateListeners(Update[] updates) {

		List<Update> updateList = new ArrayList<Update>();

		for (Update update : updates) {

			boolean shallAdd = true;
			
			for (UpdateFilter updateFilter : updateFilters) {
				boolean accepted = updateFilter.filterSelectedUpdates(
						getId(update.toUpdate), getVersion(update.toUpdate),
						getVersion(update.replacement));
				
				if (!accepted) {
					shallAdd = false;
					break;
				}
			}
			
			if (shallAdd) {
				updateList.add(update);
			}
		}

		return updateList.toArray(new Update[updateList.size()]);
	}

	@Override
	public boolean addUpdateFilter(UpdateFilter filter) {
		// A filter equal to one already added is ignored, and false is returned.
		return this.updateFilters.add(filter);
	}

	@Override
	public boolean removeUpdateFilter(UpdateFilter filter) {
		return this.updateFilters.remove(filter);
	}

	protected String getId(IInstallableUnit iu) {
		if (iu != null) {
			return iu.getId();
		}
		return null;
	}

	protected String getVersion(IInstallableUnit iu) {
		if (iu != null) {
			Version version = iu.getVersion();
			if (version != null) {
				String originalVersion = version.getOriginal();
				if (originalVersion != null) {
					// Strips these suffixes from the original version text, e.g.
					// "1.2.0.feature.group" gives "1.2.0". Returns null when any link in the chain
					// is null.
					return originalVersion.replace(".feature.group", "").replace(".product", "");
				}
			}
		}
		return null;
	}

	@Override
	public IInstallableUnit getFeatureByName(String name) {
		Set<IInstallableUnit> allInstalledFeatures = getAllInstalledFeatures();
		
		for (IInstallableUnit iu : allInstalledFeatures) {
			String id = iu.getId();
			// Exact, case-sensitive id match. If several units match, which one is returned
			// depends on set iteration order.
			if (id != null && id.equals(name)) {
				return iu;
			}
		}
		
		return null;
	}

	@Override
	public boolean isUpdatePerformed() {
		return updatePerformed;
	}

	@Override
	public void setUpdatePerformed(boolean updated) {
		// Kept in memory only and not persisted.
		this.updatePerformed = updated;
	}

	@Override
	public IStatus removeUnusedBundles(IProgressMonitor monitor) throws IncorrectSetupException {
		return P2Util.removeUnusedBundles(monitor);
	}
}
