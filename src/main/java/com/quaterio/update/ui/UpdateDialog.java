/*
 * Shows the p2 updates available for the running installation in a five-column table, lets the
 * user install them, and records the outcome as an IStatus for the caller. open() shows the window
 * without blocking, starts the update search, then runs its own event loop until the shell is
 * disposed. The search and the install both go through this dialog's own IRunnableContext run(),
 * which counts active operations, sets a wait cursor, disables the contents and reveals the
 * embedded progress part, then restores everything afterwards. Worker threads reach the widgets
 * only through syncExec, and setErrorMessage does the same itself. While an operation is running,
 * closing the window is refused with a warning, and cancelling or closing without a successful
 * install adds a CANCEL status to the recorded result.
 */
package com.quaterio.update.ui;

import com.quaterio.update.Activator;
import com.quaterio.update.Messages;
import com.quaterio.update.P2Util;
import com.quaterio.update.UpdateManager;
import com.quaterio.update.exceptions.IncorrectSetupException;
import com.quaterio.update.exceptions.UpdateFailedException;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.operations.Update;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.ControlEnableState;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Update Dialog which allows to run an update operation on the current
 * installation.
 * 
 */
public class UpdateDialog extends TitleAreaDialog implements IRunnableContext {

    /**
     * Progress part whose label refresh is queued on the default display with asyncExec instead of
     * running in the calling thread. A call from a worker thread therefore never touches the label
     * widget directly. The refresh happens on a later pass of the event loop, so the label can lag
     * slightly behind the monitor.
     */
    public class MyProgressMonitorPart extends ProgressMonitorPart {

        public MyProgressMonitorPart(Composite parent, Layout layout, boolean createStopButton) {
            super(parent, layout, createStopButton);
        }

        @Override
        protected void updateLabel() {
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    MyProgressMonitorPart.super.updateLabel();
                }
            });
        }
    }

    /**
     * The four image ids are keys into the activator's shared image registry. The constructor
     * registers them and the title area and buttons read them.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateDialog.class);
    private static final String LOADING_48_IMAGE_ID = "loading_48";
    private static final String LOADING_24_IMAGE_ID = "loading_24";
    private static final String CANCEL_24_IMAGE_ID = "cancel_24";
    private static final String DONE_24_IMAGE_ID = "done_24";
    /**
     * Set to true only in install()'s success branch. cancelPressed() and close() read it to
     * decide whether to add a CANCEL status.
     */
    private boolean updateSuccessful;
    private ImageRegistry imageRegistry;
    /**
     * When true and updates are listed, showUpdates() disables the skip button and shows the
     * mandatory message.
     */
    private boolean updateMandatory;
    /**
     * Stays null until a successful install reloads it. The status column shows validity texts
     * while it is null and installed/not installed once it is set.
     */
    private Set<IInstallableUnit> allInstalledFeatures;
    private Composite contents;
    private UpdateOperation updateOperation;
    /**
     * Created in createDialogArea(). It is kept hidden and excluded from layout except between
     * aboutToStart() and stopped().
     */
    private ProgressMonitorPart fProgressMonitorPart;
    /**
     * Incremented and decremented around each call to run(). okToClose() refuses to close while it
     * is above zero.
     */
    private int fActiveRunningOperations;
    /**
     * Chooses in run() between the embedded progress part and a separate ProgressMonitorDialog. It
     * also decides whether aboutToStart() and stopped() show and hide that part.
     */
    private boolean fUseEmbeddedProgressMonitorPart = true;
    /**
     * Both cursors are created in aboutToStart() and disposed and nulled in stopped(), so each
     * start must be paired with a stop.
     */
    private Cursor fWaitCursor;
    private Cursor fArrowCursor;
    private Control fCancelButton;
    /**
     * Non-null only while the closing warning from okToClose() is open. It is written under the
     * dialog's lock.
     */
    private MessageDialog fWindowClosingDialog;
    private TableViewer tableViewer;
    /**
     * Layout data of the progress part. Its exclude flag is switched together with the part's
     * visibility, so the hidden part takes up no space.
     */
    private GridData progressMonitorGridData;
    /**
     * The username, password and hardware code are passed unchanged to P2Util.getUpdateOperation
     * on every search, including Refresh.
     */
    private String username;
    private String password;
    private int hardwareCode;
    /**
     * Key under which aboutToStart() saves the focused control in the UI state map, for stopped()
     * to give focus back.
     */
    private static final String FOCUS_CONTROL = "focusControl"; //$NON-NLS-1$
    /**
     * Holds the resolution result after a search, then the install result, possibly wrapped with
     * CANCEL statuses. getStatus() returns it.
     */
    private IStatus status;
    /**
     * The last array passed to showUpdates(), which may be null or empty. hasUpdates() reads it.
     */
    private Update[] updates;

    /**
     * Standard Constructor
     * 
     * @param parentShell
     *            A parent shell
     * @param username
     *            An username
     * @param password
     *            A password
     * @param hardwareCode
     *            A hardware code
     */
    public UpdateDialog(final Shell parentShell, final String username, final String password, final int hardwareCode) {
        // A null parent falls back to the active shell of the default display, which can itself be
        // null when no shell is active.
        super(parentShell == null ? Display.getDefault().getActiveShell() : parentShell);
        this.username = username;
        this.password = password;
        this.hardwareCode = hardwareCode;
        // The dialog can only be built inside a running OSGi bundle. Without an activator or
        // bundle, construction fails with IllegalStateException before any UI is built.
        final Activator activator = Activator.getDefault();
        if (activator != null) {
            final Bundle bundle = activator.getBundle();
            if (bundle != null) {
                imageRegistry = activator.getImageRegistry();
                // Each image is registered only when its key is absent. Later dialogs reuse the
                // descriptors already in the shared registry, and ImageRegistry rejects putting an
                // existing key again.
                if (imageRegistry.get(LOADING_48_IMAGE_ID) == null) {
                    // FileLocator.find resolves the icon path inside the bundle, and the
                    // descriptor is created from the resulting URL.
                    final ImageDescriptor imageDescriptor = ImageDescriptor.createFromURL(FileLocator.find(bundle, new Path(
                            "icons/48x48/LoadingWithMargin.png"), null));
                    imageRegistry.put(LOADING_48_IMAGE_ID, imageDescriptor);
                }
                if (imageRegistry.get(LOADING_24_IMAGE_ID) == null) {
                    final ImageDescriptor imageDescriptor = ImageDescriptor.createFromURL(FileLocator.find(bundle, new Path(
                            "icons/24x24/Loading.png"), null));
                    imageRegistry.put(LOADING_24_IMAGE_ID, imageDescriptor);
                }
                if (imageRegistry.get(CANCEL_24_IMAGE_ID) == null) {
                    final ImageDescriptor imageDescriptor = ImageDescriptor.createFromURL(FileLocator.find(bundle, new Path(
                            "icons/24x24/cancel.png"), null));
                    imageRegistry.put(CANCEL_24_IMAGE_ID, imageDescriptor);
                }
                if (imageRegistry.get(DONE_24_IMAGE_ID) == null) {
                    final ImageDescriptor imageDescriptor = ImageDescriptor.createFromURL(FileLocator.find(bundle, new Path(
                            "icons/24x24/done.png"), null));
                    imageRegistry.put(DONE_24_IMAGE_ID, imageDescriptor);
                }
                // Proxy setup runs once for each dialog that is constructed, with the parent shell
                // as passed in (possibly null) and the username.
                P2Util.proxySetup(parentShell, username, "dummypassword");
            } else {
                throw new IllegalStateException("Bundle must not be null.");
            }
        } else {
            throw new IllegalStateException("Activator must not be null. This class can only be used in OSGi environments");
        }
    }

    /**
     * Builds the banner-coloured contents composite holding the table, then a separator and the
     * hidden progress part, all directly in the parent.
     */
    @Override
    protected Control createDialogArea(final Composite parent) {
        final Shell shell = getShell();
        if (shell != null) {
            shell.setText(Messages.UpdateDialog_Title);
        }
        setTitle(Messages.UpdateDialog_AvailableUpdates);
        // The 48-pixel loading image is placed in the title area while the search is running.
        setTitleImage(imageRegistry.get(LOADING_48_IMAGE_ID));
        // Get the banner color for background color of the whole dialog
        final Color background = JFaceColors.getBannerBackground(parent.getDisplay());
        contents = new Composite(parent, SWT.NONE);
        final GridData contentsGridData = new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_VERTICAL
                | GridData.FILL_HORIZONTAL | GridData.GRAB_HORIZONTAL);
        contents.setLayoutData(contentsGridData);
        contents.setBackground(background);
        final GridLayout contentsLayout = new GridLayout(1, false);
        // The 20-pixel side and bottom margins and the 5-pixel spacing apply only inside the
        // contents composite, not to the separator or progress part below it.
        contentsLayout.marginBottom = 20;
        contentsLayout.marginWidth = 20;
        contentsLayout.verticalSpacing = 5;
        contents.setLayout(contentsLayout);
        createInnerContents(background, contents);
        // Add a separator
        final Label separator = new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR);
        // The separator spans two columns of the parent's layout. The progress part below uses the
        // same span.
        GridDataFactory.fillDefaults().span(2, 1).applyTo(separator);
        separator.setBackground(background);
        // The progress part is created here with a stop button. JFace builds the dialog area
        // before the button bar, so it exists by the time createButtonsForButtonBar() attaches the
        // cancel button to it.
        fProgressMonitorPart = new MyProgressMonitorPart(parent, new GridLayout(), true);

        fProgressMonitorPart.setBackground(background);
        progressMonitorGridData = new GridData(GridData.FILL_HORIZONTAL);
        progressMonitorGridData.horizontalSpan = 2;
        fProgressMonitorPart.setLayoutData(progressMonitorGridData);
        // Hiding the part and setting exclude, then laying out again, removes its space entirely.
        // aboutToStart() reverses both steps.
        fProgressMonitorPart.setVisible(false);
        progressMonitorGridData.exclude = true;
        contents.getParent().layout(true);
        applyDialogFont(fProgressMonitorPart);
        return parent;
    }

    /**
     * Gives the button bar the same banner background as the dialog area, so the whole dialog has
     * one colour.
     */
    @Override
    protected Control createButtonBar(final Composite parent) {
        final Control buttonBar = super.createButtonBar(parent);
        final Color background = JFaceColors.getBannerBackground(parent.getDisplay());
        buttonBar.setBackground(background);
        return buttonBar;
    }

    /**
     * Restyles the standard OK and Cancel buttons as the perform-update and skip-update buttons.
     */
    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        // Get the banner color for background color of the whole dialog
        final Color background = JFaceColors.getBannerBackground(parent.getDisplay());
        super.createButtonsForButtonBar(parent);
        final Button okButton = getButton(IDialogConstants.OK_ID);
        if (okButton != null) {
            // OK starts out disabled with the loading image. Only showUpdates() with a non-empty
            // array enables it.
            okButton.setEnabled(false);
            okButton.setText(Messages.UpdateDialog_PerformUpdate);
            okButton.getParent().setBackground(background);
            ((GridLayout) okButton.getParent().getLayout()).marginHeight = 3;
            okButton.setBackground(background);
            okButton.setImage(imageRegistry.get(LOADING_24_IMAGE_ID));
            // Recomputes the button's width hint after its text and image have changed.
            setButtonLayoutData(okButton);
            okButton.setFocus();
        }
        final Button cancelButton = getButton(IDialogConstants.CANCEL_ID);
        if (cancelButton != null) {
            cancelButton.setBackground(background);
            cancelButton.setText(Messages.UpdateDialog_SkipUpdate);
            cancelButton.setImage(imageRegistry.get(CANCEL_24_IMAGE_ID));
            setButtonLayoutData(cancelButton);
            // Attaching the button means pressing it also marks the embedded progress monitor as
            // cancelled, in addition to its normal cancel action.
            if (fProgressMonitorPart != null) {
                fProgressMonitorPart.attachToCancelComponent(cancelButton);
            }
        }
    }

    /**
     * Creates the update table with name, current version, new version, description and status
     * columns. Each column greys a row whose replacement unit does not have VALID_LICENSE validity
     * from P2Util.
     */
    protected void createInnerContents(final Color background, final Composite parent) {
        tableViewer = new TableViewer(parent);
        // A width of SWT.DEFAULT leaves the width free, while the table keeps at least 200 pixels
        // of height.
        GridDataFactory.fillDefaults().grab(true, true).minSize(SWT.DEFAULT, 200).applyTo(tableViewer.getControl());
        // The context menu's single Refresh action runs the whole search again with the stored
        // credentials.
        MenuManager menuManager = new MenuManager();
        Menu contextMenu = menuManager.createContextMenu(tableViewer.getTable());
        tableViewer.getTable().setMenu(contextMenu);
        Action refreshAction = new Action("Refresh") {
            @Override
            public void run() {
                showAvailableUpdates();
            }
        };
        menuManager.add(refreshAction);
        TableLayout tableLayout = new TableLayout();
        tableViewer.getTable().setLayout(tableLayout);
        tableViewer.getTable().setHeaderVisible(true);
        tableViewer.getTable().setLinesVisible(true);
        TableViewerColumn nameColumn = new TableViewerColumn(tableViewer, SWT.NONE);
        nameColumn.getColumn().setText(Messages.UpdateDialog_SoftwarePacket);
        nameColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // instanceof already rules out null. Any element that is not an Update shows an
                // empty cell.
                if (element != null && element instanceof Update) {
                    // The name comes from the replacement unit, which is the new version, not from
                    // the installed one.
                    return ((Update) element).replacement.getProperty(IInstallableUnit.PROP_NAME);
                }
                return "";
            }

            @Override
            public Color getForeground(Object element) {
                // The cast is unconditional: the colour providers rely on the input being an
                // Update array, as set in showUpdates().
                P2Util.Validity validity = P2Util.getValidity(((Update) element).replacement);
                if (validity != P2Util.Validity.VALID_LICENSE) {
                    return Display.getCurrent().getSystemColor(SWT.COLOR_GRAY);
                }
                return super.getForeground(element);
            }

        });
        // Weight 80 with a 200-pixel minimum, resizable. Against four columns of weight 60, a
        // 1280-pixel table gives this column 1280*80/320 = 320 pixels and each of the others 240
        // pixels.
        tableLayout.addColumnData(new ColumnWeightData(80, 200, true));
        TableViewerColumn oldVersionColumn = new TableViewerColumn(tableViewer, SWT.NONE);
        oldVersionColumn.getColumn().setText(Messages.UpdateDialog_CurrentVersion);
        oldVersionColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                if (element != null && element instanceof Update) {
                    // toUpdate is the unit that is installed now, while the next column shows the
                    // replacement's version.
                    return ((Update) element).toUpdate.getVersion().toString();
                }
                return "";
            }

            @Override
            public Color getForeground(Object element) {
                P2Util.Validity validity = P2Util.getValidity(((Update) element).replacement);
                if (validity != P2Util.Validity.VALID_LICENSE) {
                    return Display.getCurrent().getSystemColor(SWT.COLOR_GRAY);
                }
                return super.getForeground(element);
            }
        });
        tableLayout.addColumnData(new ColumnWeightData(60, 200, true));
        TableViewerColumn newVersionColumn = new TableViewerColumn(tableViewer, SWT.NONE);
        newVersionColumn.getColumn().setText(Messages.UpdateDialog_NewVersion);
        newVersionColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                if (element != null && element instanceof Update) {
                    return ((Update) element).replacement.getVersion().toString();
                }
                return "";
            }

            @Override
            public Color getForeground(Object element) {
                P2Util.Validity validity = P2Util.getValidity(((Update) element).replacement);
                if (validity != P2Util.Validity.VALID_LICENSE) {
                    return Display.getCurrent().getSystemColor(SWT.COLOR_GRAY);
                }
                return super.getForeground(element);
            }
        });
        tableLayout.addColumnData(new ColumnWeightData(60, 200, true));
        TableViewerColumn descriptionColumn = new TableViewerColumn(tableViewer, SWT.NONE);
        descriptionColumn.getColumn().setText(Messages.UpdateDialog_Description);
        descriptionColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                if (element != null && element instanceof Update) {
                    return ((Update) element).replacement.getProperty(IInstallableUnit.PROP_DESCRIPTION);
                }
                return "";
            }

            @Override
            public Color getForeground(Object element) {
                P2Util.Validity validity = P2Util.getValidity(((Update) element).replacement);
                if (validity != P2Util.Validity.VALID_LICENSE) {
                    return Display.getCurrent().getSystemColor(SWT.COLOR_GRAY);
                }
                return super.getForeground(element);
            }
        });
        tableLayout.addColumnData(new ColumnWeightData(60, 200, true));
        TableViewerColumn statusColumn = new TableViewerColumn(tableViewer, SWT.NONE);
        statusColumn.getColumn().setText(Messages.UpdateDialog_Status);
        statusColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // Before a successful install, each validity value is mapped to its own message.
                // VALID_LICENSE and any value not listed fall through to Pending.
                if (allInstalledFeatures == null) {
                    P2Util.Validity validity = P2Util.getValidity(((Update) element).replacement);
                    if (validity == P2Util.Validity.UNKOWN_UNIT) {
                        return Messages.UpdateDialog_UnknownUnit;
                    } else if (validity == P2Util.Validity.UNKOWN_USER) {
                        return Messages.UpdateDialog_InvalidUserAccount;
                    } else if (validity == P2Util.Validity.INCORRECT_SECRET) {
                        return Messages.UpdateDialog_IncorrectSecret;
                    } else if (validity == P2Util.Validity.UNLICENSED_FEATURE) {
                        return Messages.UpdateDialog_NoLicenseForFeature;
                    } else if (validity == P2Util.Validity.UNLICENSED_VERSION) {
                        return Messages.UpdateDialog_NoLicenseForVersion;
                    } else if (validity == P2Util.Validity.NO_MAINTANCE) {
                        return Messages.UpdateDialog_NoMaintance;
                    } else {
                        return Messages.UpdateDialog_Pending;
                    }
                }
                // After an install, the row shows installed only if the replacement unit is in the
                // reloaded set of installed features.
                if (allInstalledFeatures.contains(((Update) element).replacement)) {
                    return Messages.UpdateDialog_Installed;
                }
                return Messages.UpdateDialog_NotInstalled;
            }

            @Override
            public Color getForeground(Object element) {
                P2Util.Validity validity = P2Util.getValidity(((Update) element).replacement);
                if (validity != P2Util.Validity.VALID_LICENSE) {
                    return Display.getCurrent().getSystemColor(SWT.COLOR_GRAY);
                }
                return super.getForeground(element);
            }
        });
        // The status column uses a 150-pixel minimum, where the other four columns use 200.
        tableLayout.addColumnData(new ColumnWeightData(60, 150, true));
        tableViewer.addFilter(new ViewerFilter() {
            @Override
            public boolean select(Viewer viewer, Object parentElement, Object element) {
                return true;
            }
        });
        // ArrayContentProvider makes each element of the input array one table row.
        tableViewer.setContentProvider(ArrayContentProvider.getInstance());
    }

    /**
     * Must run on the UI thread because it touches widgets. showAvailableUpdates() calls it
     * through syncExec.
     */
    public void showUpdates(final Update[] updates) {
        this.updates = updates;
        // With a null or empty array, the table input is left unchanged, so rows from an earlier
        // search stay visible while OK is disabled.
        if (updates != null && updates.length > 0) {
            if (tableViewer != null) {
                tableViewer.setInput(updates);
            }
            final Button okButton = getButton(IDialogConstants.OK_ID);
            if (okButton != null) {
                okButton.setEnabled(true);
            }
            final Button cancelButton = getButton(IDialogConstants.CANCEL_ID);
            if (cancelButton != null) {
                // updateMandatory is read only here, so setUpdateMandatory() takes effect at the
                // next listing of updates.
                if (updateMandatory) {
                    cancelButton.setEnabled(false);
                    setMessage(Messages.UpdateDialog_InstallUpdatesMandatory);
                } else {
                    cancelButton.setEnabled(true);
                    setMessage(Messages.UpdateDialog_InstallUpdatesOptional);
                }
            }
        } else {
            // These calls assume both buttons exist, which holds once the button bar has been
            // created.
            getButton(IDialogConstants.OK_ID).setEnabled(false);
            getButton(IDialogConstants.CANCEL_ID).setEnabled(true);
            setMessage(Messages.UpdateDialog_NoUpdatesAvailable);
        }
    }

    /**
     * Opens without blocking, then keeps dispatching events itself until the shell is disposed, so
     * the call still returns only after the dialog has closed.
     */
    @Override
    public int open() {
        setBlockOnOpen(false);
        super.open();
        // Packing after super.open() resizes the shell to its preferred size, which includes the
        // table's 200-pixel minimum height.
        getShell().pack(true);
        // The search is forked, and ModalContext keeps dispatching events until it finishes. That
        // is why this call returns only after the search has finished.
        showAvailableUpdates();
        final Shell dialogShell = getShell();
        LOGGER.debug("Block the UI");
        // SWTExceptions thrown while dispatching are swallowed, so a failing event does not end
        // the loop while the shell is still alive.
        while (dialogShell != null && !dialogShell.isDisposed()) {
            final Display display = dialogShell.getDisplay();
            try {
                if (display != null && !display.isDisposed()) {
                    if (!display.readAndDispatch()) {
                        display.sleep();
                    }
                }
            } catch (SWTException e) {
                // continue
            }
        }
        // Returns the code recorded when the window closed. okPressed() never sets one, because OK
        // does not close the dialog.
        return getReturnCode();
    }

    /**
     * Runs on the worker thread of the search. It is overridable and stores whatever P2Util
     * returns, which may be null.
     */
    protected void initUpdateOperation(final IProgressMonitor monitor, final String username, final String password, final int hardwareCode)
            throws IncorrectSetupException, UpdateFailedException {
        setUpdateOperation(P2Util.getUpdateOperation(monitor, username, password, hardwareCode));
    }

    /**
     * install() only proceeds when this is non-null. Otherwise it reports that the operation is
     * not ready.
     */
    public void setUpdateOperation(final UpdateOperation updateOperation) {
        this.updateOperation = updateOperation;
    }

    public UpdateOperation getUpdateOperation() {
        return updateOperation;
    }

    /**
     * Runs the search forked and cancelable through this dialog's run(). Results are handed to the
     * UI thread with syncExec, and errors are logged so the dialog stays open.
     */
    protected void showAvailableUpdates() {
        try {
            this.run(true, true, new IRunnableWithProgress() {

                @SuppressWarnings("synthetic-access")
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    // Declares two work units, but only one is reported before done() ends the
                    // task.
                    monitor.beginTask("Retrieving updates", 2);
                    // Cancellation is checked before the possibly slow P2Util call and again
                    // before the UI is updated. Either check throws OperationCanceledException.
                    if (monitor.isCanceled()) {
                        throw new OperationCanceledException();
                    }
                    LOGGER.debug("Searching for updates");
                    // Search for updates
                    try {
                        // Create the Update Operation Object
                        initUpdateOperation(monitor, username, password, hardwareCode);
                        // A null operation shows the not-ready error and leaves the table
                        // untouched.
                        if (updateOperation == null) {
                            setErrorMessage(Messages.UpdateDialog_UpdateOperationNotReady);
                            monitor.done();
                        } else {
                            // Obtain the resolution result of the UpdateOperation
                            status = updateOperation.getResolutionResult();
                            // Concretise the available updates
                            Update[] availableUpdates = updateOperation.getSelectedUpdates();
                            // Dereferences the array returned by getSelectedUpdates(), before it
                            // is handed to showUpdates().
                            LOGGER.debug("Found " + availableUpdates.length + " updates");
                            monitor.worked(1);
                            if (monitor.isCanceled()) {
                                throw new OperationCanceledException();
                            }
                            // syncExec blocks the worker until the UI thread has shown the
                            // results. The shell check skips all widget work once the dialog has
                            // been disposed.
                            Display.getDefault().syncExec(new Runnable() {

                                @Override
                                public void run() {
                                    if ((getShell() != null) && !getShell().isDisposed()) {
                                        // Show the result in the GUI
                                        LOGGER.debug("Perform GUI update for " + availableUpdates.length + " updates");
                                        showUpdates(availableUpdates);
                                        // Show the repository update status messages
                                        IStatus resolutionResult = updateOperation.getResolutionResult();
                                        if ((resolutionResult != null) && (resolutionResult instanceof MultiStatus)) {
                                            final MultiStatus multiStatus = (MultiStatus) resolutionResult;
                                            for (final IStatus statusChild : multiStatus.getChildren()) {
                                                System.out.println(statusChild);
                                                // A child from the "repositoryUpdateStatus" plug-in
                                                // id replaces the message that showUpdates() just
                                                // set. If there are several such children, the last
                                                // one is shown.
                                                if ("repositoryUpdateStatus".equals(statusChild.getPlugin())) {
                                                    setMessage(statusChild.getMessage());
                                                }
                                            }
                                        }
                                    }
                                    monitor.done();
                                }
                            });
                        }
                    } catch (IncorrectSetupException e) {
                        setErrorMessage(e.getLocalizedMessage());
                        return;
                    } catch (UpdateFailedException e) {
                        setErrorMessage(e.getLocalizedMessage());
                        return;
                    } finally {
                        // done() runs on every exit path, including cancellation and the error
                        // returns. It may follow an earlier done() in the same run.
                        monitor.done();
                    }
                }

            });
        } catch (InvocationTargetException e) {
            // Exceptions raised inside the runnable arrive wrapped in InvocationTargetException
            // and are only logged.
            LOGGER.error("Error", e);
        } catch (InterruptedException e) {
            LOGGER.error("Error", e);
        }
    }

    /**
     * Always goes through syncExec on the default display, so worker threads can call it. On the
     * UI thread, syncExec runs the code immediately, even when called from inside another syncExec
     * block.
     */
    @Override
    public void setErrorMessage(final String message) {
        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                if ((getShell() != null) && !getShell().isDisposed()) {
                    UpdateDialog.super.setErrorMessage(message);
                }
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.Dialog#okPressed()
     */
    @Override
    protected void okPressed() {
        install();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.Dialog#cancelPressed()
     */
    @Override
    protected void cancelPressed() {
        if (!updateSuccessful) {
            Status cancelStatus = new Status(IStatus.CANCEL, "com.in2soft.update.p2.utils", "Canceled");
            if (status == null) {
                status = cancelStatus;
            } else {
                // MultiStatus takes the highest severity of its children, and CANCEL (8) ranks
                // above ERROR (4), so the wrapped status reports CANCEL.
                status = new MultiStatus("com.in2soft.update.p2.utils", -1, new IStatus[] { status, cancelStatus }, "", null);
            }
        }
        super.cancelPressed();
    }

    /**
     * @see org.eclipse.jface.window.Window#close()
     */
    @Override
    public boolean close() {
        // Runs on every close, whether from cancelPressed(), the window close box or a direct
        // call. After a successful install the recorded status is left as it is.
        if (!updateSuccessful) {
            Status cancelStatus = new Status(IStatus.CANCEL, "com.in2soft.update.p2.utils", "Canceled");
            if (status == null) {
                status = cancelStatus;
            } else {
                status = new MultiStatus("com.in2soft.update.p2.utils", -1, new IStatus[] { status, cancelStatus }, "", null);
            }
        }
        return super.close();
    }

    /**
     * Never returns null. If no status was ever recorded, it returns a new CANCEL status with the
     * same plug-in id.
     */
    public IStatus getStatus() {
        if (status != null) {
            return status;
        }
        return new Status(IStatus.CANCEL, "com.in2soft.update.p2.utils", "Canceled");
    }

    /**
     * Runs the install forked and not cancelable, then updates the buttons and table on the UI
     * thread according to the returned status.
     */
    protected void install() {
        if (updateOperation != null) {
            try {
                // Passing false for cancelable only affects the flag given to aboutToStart(). The
                // embedded part's stop button stays attached.
                run(true, false, new IRunnableWithProgress() {

                    @SuppressWarnings("synthetic-access")
                    @Override
                    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                        monitor.beginTask("Retrieving updates", 2);
                        if (monitor.isCanceled()) {
                            throw new OperationCanceledException();
                        }
                        // Perform the Update
                        status = UpdateManager.INSTANCE.update(updateOperation, monitor);
                        Display.getDefault().syncExec(new Runnable() {

                            @Override
                            public void run() {
                                if (status.isOK()) {
                                    setMessage(Messages.UpdateDialog_SuccessfulUpdate);
                                    updateSuccessful = true;
                                    try {
                                        // The installed-feature set is reloaded on the UI thread
                                        // with the worker's monitor. If this fails, the set stays
                                        // as it was and the status column keeps its validity
                                        // texts.
                                        allInstalledFeatures = P2Util.getAllInstalledFeatures(monitor);
                                    } catch (IncorrectSetupException e) {
                                        setErrorMessage(e.getLocalizedMessage());
                                    }
                                    // refresh(true) asks every label provider again, so the status
                                    // column switches to installed/not installed.
                                    tableViewer.refresh(true);
                                    getButton(IDialogConstants.OK_ID).setEnabled(false);
                                    // a mandatory update had disabled it while updates were listed
                                    getButton(IDialogConstants.CANCEL_ID).setEnabled(true);
                                    // After success, Cancel becomes a Close button with the done
                                    // image, and the cancelPressed()/close() path leaves the
                                    // successful status unchanged.
                                    getButton(IDialogConstants.CANCEL_ID).setText(Messages.UpdateButton_Close);
                                    getButton(IDialogConstants.CANCEL_ID).setImage(imageRegistry.get(DONE_24_IMAGE_ID));
                                    // Records on UpdateManager that an update was performed during
                                    // this session.
                                    UpdateManager.INSTANCE.setUpdatePerformed(true);
                                } else {
                                    // The failure text is the message of the last child if there
                                    // are any children, otherwise the status's own message. With
                                    // children [A, B], B's message is inserted into the failure
                                    // template.
                                    String message = status.getMessage();
                                    final IStatus[] statusChildren = status.getChildren();
                                    if ((statusChildren != null) && (statusChildren.length > 0)) {
                                        message = statusChildren[statusChildren.length - 1].getMessage();
                                    }
                                    setErrorMessage(MessageFormat.format(Messages.UpdateDialog_FailedUpdate, message));
                                }
                            }
                        });
                    }
                });
            } catch (InvocationTargetException e) {
                // Exceptions from the install runnable are only printed, so the dialog stays open.
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            // Without a prepared operation, nothing runs and only the not-ready error is shown.
            setErrorMessage(Messages.UpdateDialog_UpdateOperationNotReady);
        }
    }

    /**
     * Runs the given operation within the context established by this dialog, either in the
     * embedded progress monitor part or in a separate progress monitor dialog.
     * 
     * @param fork
     *            <code>true</code> if the runnable should be run in a separate thread, and
     *            <code>false</code> to run in the same thread
     * @param cancelable
     *            <code>true</code> if the runnable can be canceled, and <code>false</code> if it
     *            cannot
     * @param runnable
     *            the runnable to run
     * @exception InvocationTargetException
     *                wraps any <code>Exception</code> or <code>Error</code> thrown while running the
     *                runnable
     * @exception InterruptedException
     *                passed through from the operation if it was canceled.
     * @see org.eclipse.jface.operation.IRunnableContext#run(boolean, boolean, IRunnableWithProgress)
     */
    @Override
    public void run(final boolean fork, final boolean cancelable, final IRunnableWithProgress runnable) throws InvocationTargetException, InterruptedException {

        // Remains null when aboutToStart() finds no shell. In that case stopped() is skipped but
        // the counter is still restored.
        Object state = null;

        try {
            // This operation is now in progress
            fActiveRunningOperations++;
            // Let everyone know we are running
            state = aboutToStart(fork && cancelable);

            if (fUseEmbeddedProgressMonitorPart) {
                // With fork true, ModalContext runs the runnable on another thread while this
                // thread keeps dispatching events. The call returns when the runnable ends.
                // getShell() must be non-null here.
                ModalContext.run(runnable, fork, fProgressMonitorPart, getShell().getDisplay());
            } else {
                new ProgressMonitorDialog(getShell()).run(fork, cancelable, runnable);
            }

        } finally {
            // Stop everything for this one operation
            if (state != null) {
                // stopped() disposes the cursors that aboutToStart() created, so it runs only when
                // that call produced a saved state.
                stopped(state);
            }
            // This operation no longer in progress
            fActiveRunningOperations--;
        }

    }

    /**
     * Prepares the UI for a long-running operation: sets the wait cursor, disables the contents and
     * shows the progress monitor part.
     * 
     * @return the saved UI state
     */
    protected synchronized Object aboutToStart(final boolean enableCancelButton) {
        // The returned map holds the enable state of the contents and, when the focus was inside
        // this shell, the focused control. stopped() needs both.
        HashMap savedState = null;
        Shell shell = getShell();
        if (shell != null) {
            // Get the Display and Cursor
            final Display display = shell.getDisplay();
            Control focusControl = display.getFocusControl();
            // A focus control in another shell is dropped, so focus is never given back to another
            // window.
            if (focusControl != null) {
                if (focusControl.getShell() != shell) {
                    focusControl = null;
                }
            }
            // Remember them for later use
            fWaitCursor = new Cursor(display, SWT.CURSOR_WAIT);
            setDisplayCursor(display, fWaitCursor);

            fArrowCursor = new Cursor(display, SWT.CURSOR_ARROW);

            // Disables the contents, remembering the previous enabled state of each control so
            // restoreUIState() can restore them exactly.
            savedState = saveUIState(enableCancelButton);
            if (focusControl != null) {
                savedState.put(FOCUS_CONTROL, focusControl);
            }

            if (fUseEmbeddedProgressMonitorPart) {

                // Making the part visible and including it in layout gives it space again. The
                // layout runs via syncExec, which executes at once when already on the UI thread.
                fProgressMonitorPart.setVisible(true);
                progressMonitorGridData.exclude = false;

                Display.getDefault().syncExec(new Runnable() {

                    @Override
                    public void run() {
                        contents.getParent().layout(true);
                    }
                });
            }
        }

        return savedState;
    }

    /**
     * Shuts down the given operation and restores the UI to its previous configuration.
     */
    protected synchronized void stopped(final Object savedState) {
        // The argument must be the map from aboutToStart(). Anything else fails the assertion.
        Assert.isTrue(savedState instanceof HashMap);
        // A null cursor returns every shell of the default display to its default cursor.
        setDisplayCursor(Display.getDefault(), null);
        Shell shell = getShell();
        // The cursors are non-null here because run() only calls stopped() after aboutToStart()
        // returned a state, and it creates both cursors before that.
        fWaitCursor.dispose();
        fWaitCursor = null;
        fArrowCursor.dispose();
        fArrowCursor = null;
        if (shell != null) {
            // Most of this code should not be called if the shell is
            // closed or disposed
            if (fUseEmbeddedProgressMonitorPart) {
                // Hides the progress part and removes its space again, the reverse of
                // aboutToStart().
                fProgressMonitorPart.setVisible(false);
                progressMonitorGridData.exclude = true;
                contents.getParent().layout(true);
            }

            HashMap state = (HashMap) savedState;
            // Re-enables the contents before focus is restored, because focus cannot move into
            // controls that are still disabled.
            restoreUIState(state);
            // Restore focus after updating the blocked state
            // as it doesn't work if anything is blocked
            Control focusControl = (Control) state.get(FOCUS_CONTROL);
            if (focusControl != null && !focusControl.isDisposed()) {
                focusControl.setFocus();
            }

        }
    }

    /**
     * Applies the cursor to each shell of the given display, including other open windows.
     */
    private void setDisplayCursor(final Display display, final Cursor cursor) {
        final Shell[] shells = display.getShells();
        for (Shell shell : shells) {
            shell.setCursor(cursor);
        }
    }

    /**
     * Restores the enabled/disabled state of the dialog contents.
     * 
     * @param state
     *            the saved UI state
     */
    private void restoreUIState(final HashMap state) {
        // The "contents" key must match the one written by saveUIState().
        // ControlEnableState.restore() puts back each control's recorded enabled state.
        ControlEnableState pageState = (ControlEnableState) state.get("contents");
        pageState.restore();
    }

    protected void restoreEnableState(final Control control, final HashMap savedState) {
    }

    /**
     * Builds the map that aboutToStart() returns. The "contents" entry is the ControlEnableState
     * that disabled the dialog contents.
     */
    private HashMap saveUIState(boolean keepCancelEnabled) {
        HashMap savedState = new HashMap<>(10);
        saveEnableStateAndSet(fCancelButton, savedState, keepCancelEnabled);
        savedState.put("contents", ControlEnableState.disable(contents));
        return savedState;
    }

    private void saveEnableStateAndSet(final Control control, final HashMap savedState, final boolean enabled) {
    }

    /**
     * Calls <code>okToClose()</code> before calling <code>super.handleShellCloseEvent()</code>.
     */
    @Override
    protected void handleShellCloseEvent() {
        // A close request from the window manager is ignored while an operation is running, so the
        // dialog stays open until it finishes.
        if (!okToClose()) {
            return;
        }
        super.handleShellCloseEvent();
    }

    /**
     * Checks whether it is alright to close this dialog. If there is a long running operation in
     * progress, this method posts an alert and answers <code>false</code>.
     * 
     * @return <code>true</code> if it is alright to close this dialog, and <code>false</code> if it
     *         is not
     */
    public boolean okToClose() {
        // While any run() is active, shows a modal warning and then refuses to close. The field is
        // written under the lock and holds the warning only while it is open.
        if (fActiveRunningOperations > 0) {
            synchronized (this) {
                fWindowClosingDialog = createClosingDialog();
            }
            fWindowClosingDialog.open();
            synchronized (this) {
                fWindowClosingDialog = null;
            }
            return false;
        }
        return true;
    }

    /**
     * Creates a message dialog regarding a long running operation that is still running.
     * 
     * @return the message dialog
     */
    private MessageDialog createClosingDialog() {
        // Default window icon; OK is the default button
        return new MessageDialog(getShell(), Messages.UpdateDialog_OperationInProgressTitle, null,
                Messages.UpdateDialog_OperationInProgress, MessageDialog.WARNING, new String[] { IDialogConstants.OK_LABEL }, 0);
    }

    /**
     * A mandatory update cannot be skipped while updates are listed.
     */
    public void setUpdateMandatory(final boolean updateMandatory) {
        // Read only when showUpdates() lists updates, so it must be set before the search results
        // arrive to affect the skip button.
        this.updateMandatory = updateMandatory;
    }

    /**
     * True only when the last array given to showUpdates() is non-null and non-empty. It is false
     * before any search has finished.
     */
    public boolean hasUpdates() {
        if (updates != null && updates.length > 0) {
            return true;
        }
        return false;
    }

}
