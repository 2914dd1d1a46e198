/*
 * Modal banner dialog that asks the user to run an update check, with its wording and buttons
 * chosen by comparing the days since the last check against the configuration's allow-skip,
 * request and mandatory thresholds. The constructor registers the three icons and presets a cancel
 * status; createContents then builds the two-column banner, calls createInnerContents for the
 * message and optional skip checkbox, and restyles or removes the buttons. After open returns,
 * UpdateManagerImpl.conditionalUpdate reads isSkipUpdateEnabled to store the skip preference and,
 * if the return code is not OK, hands back getStatus.
 */
package com.quaterio.update.ui;

import com.quaterio.update.Activator;
import com.quaterio.update.Configuration;
import com.quaterio.update.Messages;
import com.quaterio.update.Status;

import java.text.MessageFormat;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfirmOrSkipUpdateDialog extends TrayDialog {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConfirmOrSkipUpdateDialog.class);

	private boolean skipUpdateEnabled;
	private long daysSinceLastUpdateCheck;

	private long daysToAllowSkipping;

	private static final String LOADING_48_IMAGE_ID = "loading_48";
	private static final String LOADING_24_IMAGE_ID = "loading_24";
	private static final String CANCEL_24_IMAGE_ID = "cancel_24";

	private Configuration configuration;

	private ImageRegistry imageRegistry;

	private Status status;

	/**
	 * Constructor
	 * 
	 * @param parentShell
	 *            the parent shell, or <code>null</code> to use the active
	 *            shell
	 * @param daysSinceLastUpdateCheck
	 *            Number of days since the last update check
	 * @param configuration
	 */
	public ConfirmOrSkipUpdateDialog(Shell parentShell, long daysSinceLastUpdateCheck, Configuration configuration) {
		// A null parent falls back to the display's active shell, so the caller in
		// conditionalUpdate can pass null.
		super(parentShell == null ? Display.getDefault().getActiveShell() : parentShell);

		setShellStyle(getShellStyle() | SWT.CLOSE);

		this.daysSinceLastUpdateCheck = daysSinceLastUpdateCheck;

		this.configuration = configuration;

		Bundle bundle = Activator.getDefault().getBundle();

		imageRegistry = Activator.getDefault().getImageRegistry();

		ImageDescriptor imageDescriptor = ImageDescriptor.createFromURL(FileLocator
				.find(bundle, new Path("icons/48x48/Loading.png"), null));
		// The registry is shared through Activator, so each key is filled only on first use and
		// later dialogs reuse the registered image.
		if (imageRegistry.get(LOADING_48_IMAGE_ID) == null) {
			imageRegistry.put(LOADING_48_IMAGE_ID, imageDescriptor);
		}
		imageDescriptor = ImageDescriptor.createFromURL(FileLocator.find(bundle, new Path("icons/24x24/Loading.png"), null));
		if (imageRegistry.get(LOADING_24_IMAGE_ID) == null) {
			imageRegistry.put(LOADING_24_IMAGE_ID, imageDescriptor);
		}
		imageDescriptor = ImageDescriptor.createFromURL(FileLocator.find(bundle, new Path("icons/24x24/cancel.png"), null));
		if (imageRegistry.get(CANCEL_24_IMAGE_ID) == null) {
			imageRegistry.put(CANCEL_24_IMAGE_ID, imageDescriptor);
		}

		// Presetting the cancel code means closing the window without cancelPressed still yields a
		// cancel status; with DAYS_2_MANDATORY_UPDATE 30 and 30 days elapsed this is the mandatory
		// code.
		if (daysSinceLastUpdateCheck >= configuration.DAYS_2_MANDATORY_UPDATE) {
			status = new Status(Status.Code.USER_CANCELED_MANDATORY_UPDATE_CHECK);
		} else {
			status = new Status(Status.Code.USER_CANCELED_OPTIONAL_UPDATE_CHECK);
		}
	}

	protected Control createContents(Composite parent) {
		getShell().setText(Messages.ConfirmOrSkipUpdateDialog_Title);
		
		Color background = JFaceColors.getBannerBackground(parent.getDisplay());

		// add a banner composite
		final Composite container = new Composite(parent, SWT.NONE);
		container.setBackground(background);
		// The width hint of 500 bounds the wrapping message label; without it the label would size
		// to its unwrapped text.
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.widthHint = 500;
		container.setLayoutData(gridData);

		// Font metrics must be set up from this composite before setButtonLayoutData, which
		// converts dialog units to pixels.
		initializeDialogUnits(container);

		// Column one holds the icon and column two the contents; the separator and button bar span
		// both.
		final GridLayout layout = new GridLayout(2, false);
		layout.marginTop = 20;
		container.setLayout(layout);

		// ... and an image
		Label iconLabel = new Label(container, SWT.CENTER);
		iconLabel.setBackground(background);
		GridDataFactory.fillDefaults().indent(20, 0).applyTo(iconLabel);
		iconLabel.setImage(imageRegistry.get(LOADING_48_IMAGE_ID));

		// a composite to fill in the dialog content
		final Composite contents = new Composite(container, SWT.NONE);
		final GridData contentsGridData= new GridData(SWT.FILL, SWT.FILL, true, true) ;
		contents.setLayoutData(contentsGridData);
		contents.setBackground(background);
		final GridLayout contentsLayout = new GridLayout(1, false);
		contentsLayout.marginBottom = 20;
		contentsLayout.marginWidth = 20;
		contentsLayout.verticalSpacing = 20;

		contents.setLayout(contentsLayout);

		// create the inner content for real
		createInnerContents(background, contents);

		// Add separator line between inner contents and button bar
		Label separator = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridDataFactory.fillDefaults().span(2, 1).applyTo(separator);
		separator.setBackground(background);

		// get the button bar control and adopt it to the dialog and layout
		buttonBar = createButtonBar(container);
		buttonBar.setBackground(background);
		// let the button bar span the complete width of the dialog
		((GridData) buttonBar.getLayoutData()).horizontalSpan = 2;

		Button okButton = this.getButton(IDialogConstants.OK_ID);
		if (okButton != null) {
			okButton.setText(Messages.ConfirmOrSkipUpdateDialog_PerformUpdate);
			okButton.getParent().setBackground(background);
			((GridLayout) okButton.getParent().getLayout()).marginHeight = 3;
			okButton.setBackground(background);
			okButton.setImage(imageRegistry.get(LOADING_24_IMAGE_ID));
			setButtonLayoutData(okButton);
			okButton.setFocus();
		}
		Button cancelButton = this.getButton(IDialogConstants.CANCEL_ID);
		if (cancelButton != null) {
			// In the mandatory case the cancel button is disposed, leaving only the update button;
			// the constructor's mandatory cancel status still applies if the window is closed.
			if (daysSinceLastUpdateCheck >= configuration.DAYS_2_MANDATORY_UPDATE) {
				cancelButton.dispose();
			} else {
				cancelButton.setBackground(background);

				cancelButton.setText(Messages.ConfirmOrSkipUpdateDialog_NoUpdate);
				cancelButton.setImage(imageRegistry.get(CANCEL_24_IMAGE_ID));
				setButtonLayoutData(cancelButton);
			}
		}

		return container;
	}

	protected void createInnerContents(Color background, Composite parent) {

		Label textLabel = new Label(parent, SWT.WRAP);
		textLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		textLabel.setBackground(background);

		textLabel.setText(getMessage());

		// The skip checkbox appears only below the request threshold; with DAYS_2_REQUEST_UPDATE
		// 14 and 10 days elapsed, daysToAllowSkipping is 4 and is placed into the checkbox text.
		if (daysSinceLastUpdateCheck < configuration.DAYS_2_REQUEST_UPDATE) {
			final Button skipButton = new Button(parent, SWT.CHECK | SWT.WRAP);
			textLabel.setFocus();
			skipButton.setBackground(background);

			GridData skipButtonGridData = new GridData();
			skipButtonGridData.horizontalIndent = 20;
			skipButton.setLayoutData(skipButtonGridData);

			daysToAllowSkipping = configuration.DAYS_2_REQUEST_UPDATE - daysSinceLastUpdateCheck;
			String skipButtonText = MessageFormat.format(Messages.ConfirmOrSkipUpdateDialog_SkipUpdates,
					daysToAllowSkipping);
			skipButton.setText(skipButtonText);

			// Add listener to check box to set the preference value
			skipButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Tracks the checkbox live; when the box is never shown or never ticked the
					// field stays false, and conditionalUpdate then stores false as the skip
					// preference.
					skipUpdateEnabled = skipButton.getSelection();
				}
			});
		}

	}

	/**
	 * Get message to be displayed to the user depending on the time elapsed
	 * since last software update
	 * 
	 * @return the message text
	 */
	private String getMessage() {
		String message;

		// Define message according to DAYS_2_*_UPDATE configuration
		if (daysSinceLastUpdateCheck >= configuration.DAYS_2_MANDATORY_UPDATE) {
			// If last update is longer ago than MANDATORY limit:
			// Mandatory update
			LOGGER.debug("Last software update " + daysSinceLastUpdateCheck + " days ago"
					+ " => Mandatory software update");
			message = MessageFormat.format(Messages.ConfirmOrSkipUpdateDialog_MandatoryUpdate, daysSinceLastUpdateCheck);
		} else if (daysSinceLastUpdateCheck >= configuration.DAYS_2_REQUEST_UPDATE) {
			// If last update is longer ago than REQUEST limit:
			// Update is requested but not mandatory
			LOGGER.debug("Last software update " + daysSinceLastUpdateCheck + " days ago" + " => Request software update");
			// Days remaining before the update becomes mandatory, e.g. 30 minus 20 elapsed gives
			// 10.
			long days2MandatoryUpdate = configuration.DAYS_2_MANDATORY_UPDATE - daysSinceLastUpdateCheck;
			message = MessageFormat.format(Messages.ConfirmOrSkipUpdateDialog_RequestUpdate, daysSinceLastUpdateCheck,
					days2MandatoryUpdate);
		} else if (daysSinceLastUpdateCheck >= configuration.DAYS_2_REQUEST_UPDATE_ALLOW_SKIP) {
			message = MessageFormat.format(Messages.ConfirmOrSkipUpdateDialog_Message, daysSinceLastUpdateCheck);
		} else {
			// Literal fallback for days below the allow-skip threshold; conditionalUpdate does not
			// open the dialog in that range.
			message = "No update check required";
		}

		return message;
	}

	public boolean isSkipUpdateEnabled() {
		return skipUpdateEnabled;
	}

	public void setSkipUpdateEnabled(boolean skipUpdateEnabled) {
		this.skipUpdateEnabled = skipUpdateEnabled;
	}

	@Override
	protected void cancelPressed() {

		// Recomputes the same cancel code as the constructor before the superclass closes the
		// dialog with the cancel return code.
		if (daysSinceLastUpdateCheck >= configuration.DAYS_2_MANDATORY_UPDATE) {
			LOGGER.debug("User canceled mandatory update");
			status = new Status(Status.Code.USER_CANCELED_MANDATORY_UPDATE_CHECK);
		} else {
			LOGGER.debug("User canceled optional update");
			status = new Status(Status.Code.USER_CANCELED_OPTIONAL_UPDATE_CHECK);
		}

		super.cancelPressed();
	}

	/**
	 * Only meaningful after a cancel or close; pressing the update button leaves the preset cancel
	 * code unchanged, so callers check the open return code first.
	 */
	public Status getStatus() {
		return status;
	}
}
