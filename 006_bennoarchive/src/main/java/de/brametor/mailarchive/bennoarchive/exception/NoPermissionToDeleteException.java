/*
 * Checked exception with a fixed message saying deletion permission is disabled.
 */
package de.brametor.mailarchive.bennoarchive.exception;

public class NoPermissionToDeleteException extends Exception {

	@Override
	public String getMessage() {
		return "Error: Permission to delete is not enabled";
	}
}
