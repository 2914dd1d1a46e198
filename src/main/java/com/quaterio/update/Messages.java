/*
 * Holds the translated texts of the update dialogs as public static String fields that Eclipse NLS
 * fills from a properties bundle. NLS.initializeMessages matches each field name to a key of the
 * same name in the bundle and assigns the translated text. It runs in the static initializer when
 * the class is loaded and again each time reloadMessages is called.
 */
package com.quaterio.update;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the bundle, resolved as a messages properties file in this package plus its
	 * locale-specific variants.
	 */
	private static final String BUNDLE_NAME = "com.quaterio.update.messages"; //$NON-NLS-1$
	/**
	 * Every field name must equal a key in the bundle, so renaming a field here needs the same
	 * change in each properties file.
	 */
	public static String ConfirmOrSkipUpdateDialog_Title;
	public static String ConfirmOrSkipUpdateDialog_Message;
	public static String ConfirmOrSkipUpdateDialog_SkipUpdates;
	public static String ConfirmOrSkipUpdateDialog_PerformUpdate;
	public static String ConfirmOrSkipUpdateDialog_NoUpdate;
	public static String ConfirmOrSkipUpdateDialog_MandatoryUpdate;
	public static String ConfirmOrSkipUpdateDialog_RequestUpdate;
	public static String UpdateDialog_Title;
	public static String UpdateDialog_SoftwarePacket;
	public static String UpdateDialog_CannotConnectToSite;
	public static String UpdateDialog_CheckForUpdates;
	public static String UpdateDialog_CleaningCache;
	public static String UpdateDialog_CurrentVersion;
	public static String UpdateDialog_NewVersion;
	public static String UpdateDialog_AvailableUpdates;
	public static String UpdateDialog_PerformUpdate;
	public static String UpdateDialog_SkipUpdate;
	public static String UpdateDialog_NoUpdatesAvailable;
	public static String UpdateDialog_Status;
	public static String UpdateDialog_Pending;
	public static String UpdateDialog_SuccessfulUpdate;
	public static String UpdateDialog_SuccessfulUpdateRestart;
	public static String UpdateDialog_FailedUpdate;
	public static String UpdateDialog_Installed;
	public static String UpdateDialog_NotInstalled;
	public static String UpdateButton_Close;
	public static String UpdateDialog_InstallUpdatesMandatory;
	public static String UpdateDialog_InstallUpdatesOptional;
	public static String UpdateDialog_UpdateOperationNotReady;
	public static String UpdateDialog_Description;
	public static String UpdateDialog_UnknownUnit;
	public static String UpdateDialog_InvalidUserAccount;
	public static String UpdateDialog_IncorrectSecret;
	public static String UpdateDialog_NoLicenseForFeature;
	public static String UpdateDialog_NoLicenseForVersion;
	public static String UpdateDialog_NoMaintance;
	public static String UpdateDialog_UpdateError;
	public static String UpdateDialog_UpdateRunning;
	public static String UpdateDialog_OperationInProgressTitle;
	public static String UpdateDialog_OperationInProgress;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Assigns the bundle texts to the same static fields again, so strings read afterwards reflect
	 * the current lookup, while text already placed in open widgets stays as it was.
	 */
	public static void reloadMessages() {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private because the class is only a holder of static strings and is never instantiated.
	 */
	private Messages() {
	}
}
