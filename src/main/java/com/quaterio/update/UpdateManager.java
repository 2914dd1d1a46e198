/*
 * Declares the entry points of the update process. It covers configuration access, lookups of
 * installed features and of the last check and update dates, and queries for available updates. It
 * also declares several update variants that take user name, password and hardware id and report
 * through IStatus. Update filters can be added and removed, and flags record whether the user
 * chose to skip updates at startup and whether an update was performed. The interface also holds
 * the single implementation instance, so callers reach every operation through INSTANCE.
 */
package com.quaterio.update;

import com.quaterio.update.exceptions.IncorrectSetupException;
import com.quaterio.update.exceptions.UpdateFailedException;

import java.util.Date;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.operations.Update;
import org.eclipse.equinox.p2.operations.UpdateOperation;

/**
 * Main access interface to update processes.
 * 
 */
public interface UpdateManager {

	/**
	 * Interface fields are implicitly public, static and final, so this instance is created once
	 * when UpdateManager is initialised and every caller shares it, including any state it holds
	 * between calls.
	 */
	static final UpdateManager INSTANCE = new UpdateManagerImpl();

	/**
	 * Update configuration.
	 * 
	 * @param configuration
	 */
	void setConfiguration(Configuration configuration);

	/**
	 * @return current configuration
	 */
	Configuration getConfiguration();

	/**
	 * Get info if user requested to skip updates at startup.<br>
	 * 
	 * @return <code>true</code> if user skipped updates at startup,
	 *         <code>false</code> otherwise.
	 */
	public boolean isSkipUpdateRequested();

	/**
	 * Skip updates and run application.
	 * 
	 * @param isSkipUpdateRequested
	 */
	public void setSkipUpdateRequested(boolean isSkipUpdateRequested);

	/**
	 * @return Set<> of all installed features of a product.
	 */
	Set<IInstallableUnit> getAllInstalledFeatures();

	/**
	 * @return date of last successful update check.
	 */
	Date getLastUpdateCheckDate();

	/**
	 * @return date of last successful update
	 */
	Date getLastUpdateDate();

	/**
	 * Get the list of all available updates.
	 * 
	 * @return available updates
	 * @param hardwareId
	 * @throws UpdateFailedException
	 */
	Update[] getAvailableUpdates(String username, String userPassword, int hardwareId) throws IncorrectSetupException, UpdateFailedException;

	/**
	 * Get the list of all available updates, supporting progress monitor.
	 * 
	 * @param monitor
	 * @return available updates
	 */
	Update[] getAvailableUpdates(IProgressMonitor monitor, String username, String userPassword, int hardwareId)
			throws IncorrectSetupException, UpdateFailedException;

	/**
	 * Update active product instance in current thread. Does not show any
	 * visual feedback to the user.
	 * 
	 * @return status of update operation
	 * @param hardwareId
	 * 
	 */
	IStatus update(String username, String userPassword, int hardwareId);

	/**
	 * Update active product instance in current thread. Does not show any
	 * visual feedback to the user.
	 * 
	 * @param monitor
	 * @return status of update operation
	 * @param hardwareId
	 */
	IStatus update(IProgressMonitor monitor, String username, String userPassword, int hardwareId);

	/**
	 * Perform updates provided by <code>operation</code> using
	 * <code>monitor</code> for showing progress.
	 * 
	 * @param operation
	 *            The operation that provides details about available updates
	 * @param monitor
	 *            The monitor to use for progress while updates are provided
	 */
	IStatus update(UpdateOperation operation, IProgressMonitor monitor);

	/**
	 * Perform update if scheduled by UpdateDialog and user did not cancel the request.
	 * 
	 * @return status after update
	 * @param hardwareId
	 */
	IStatus conditionalUpdate(String username, String userPassword, int hardwareId);

	/**
	 * Open update dialog.
	 * 
	 * @return status of update dialog
	 * @param hardwareId
	 */
	IStatus openUpdateDialog(String username, String userPassword, int hardwareId);

	/**
	 * Add update filter.
	 * 
	 * @param updateFilter
	 */
	boolean addUpdateFilter(UpdateFilter updateFilter);

	/**
	 * Remove update filter.
	 * 
	 * @param updateFilter
	 */
	boolean removeUpdateFilter(UpdateFilter updateFilter);

	/**
	 * Get feature of currently installed product based on feature id.
	 * 
	 * @param name
	 * @return IU of installed product or null if product is not installed
	 */
	IInstallableUnit getFeatureByName(String name);

	/**
	 * Get flag if any applications needed to be restarted after update.
	 * 
	 * @return <code>true</code> if at last one restart is needed, otherwise
	 *         <code>false</code>
	 */
	boolean isUpdatePerformed();

	/**
	 * Set flag if any application needed to be restarted after update.
	 * 
	 * @param updatePerformed
	 */
	void setUpdatePerformed(boolean updatePerformed);

	/**
	 * @param monitor
	 * @return status of the removal of unused bundles
	 */
	IStatus removeUnusedBundles(IProgressMonitor monitor) throws IncorrectSetupException;

}
