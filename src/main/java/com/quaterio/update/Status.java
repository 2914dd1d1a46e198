/*
 * An Eclipse IStatus whose outcome is carried by the Code enum rather than by a severity. getCode
 * returns the constant's ordinal, and isOK is true for an update done, no check needed, no updates
 * found, or an optional check the user cancelled. Severity, plugin and mask matching always return
 * fixed values, and the children array is copied into a new array on construction.
 */
package com.quaterio.update;

import org.eclipse.core.runtime.IStatus;

public class Status implements IStatus {

	public Code code;
	public String message;
	public IStatus[] children;
	public Exception exception;

	public enum Code {
		/**
		 * getCode exposes ordinal(), so reordering or inserting constants changes the numbers
		 * callers receive.
		 */
		NO_UPDATE_CHECK_REQUIRED, NO_UPDATES_AVAILABLE, APPLICATION_UPDATED_SUCCESSFUL, USER_CANCELED_OPTIONAL_UPDATE_CHECK, USER_CANCELED_MANDATORY_UPDATE_CHECK, UPDATE_ERROR;
	}

	public Status(Code code, String message, final IStatus[] children, Exception exception) {
		this.code = code;
		this.message = message;
		this.exception = exception;
		// Only a direct call with null children leaves the field null, because the shorter
		// constructors pass an empty array instead.
		if (children != null) {
			this.children = new IStatus[children.length];
			System.arraycopy(children, 0, this.children, 0, children.length);
		}
	}

	public Status(Code code, String message, Exception exception) {
		this(code, message, new IStatus[] {}, exception);
	}

	public Status(Code code, String message) {
		this(code, message, null);
	}

	public Status(Code code) {
		this(code, null, null);
	}

	@Override
	public IStatus[] getChildren() {
		return children;
	}

	@Override
	public int getCode() {
		return code.ordinal();
	}

	@Override
	public Exception getException() {
		return exception;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public String getPlugin() {
		return null;
	}

	@Override
	public int getSeverity() {
		return 0;
	}

	@Override
	public boolean isMultiStatus() {
		return false;
	}

	@Override
	public boolean isOK() {
		// A cancelled mandatory update check counts as not OK, while a cancelled optional one
		// counts as OK, and so does UPDATE_ERROR's opposite only for the listed codes.
		if (code == Code.APPLICATION_UPDATED_SUCCESSFUL ||
				code == Code.NO_UPDATE_CHECK_REQUIRED ||
				code == Code.NO_UPDATES_AVAILABLE ||
				code == Code.USER_CANCELED_OPTIONAL_UPDATE_CHECK) {
			return true;
		} 
		else {
			return false;
		}

	}

	@Override
	public boolean matches(int severityMask) {
		return false;
	}

}
