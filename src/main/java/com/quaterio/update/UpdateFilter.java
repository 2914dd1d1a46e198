/*
 * Callback taking a unit id with its current and new version strings and returning a boolean.
 */
package com.quaterio.update;

public interface UpdateFilter {

	boolean filterSelectedUpdates(String id, String currentVersion, String newVersion);

}
