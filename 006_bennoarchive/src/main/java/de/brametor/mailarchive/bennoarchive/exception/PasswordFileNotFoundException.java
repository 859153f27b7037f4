/*
 * Checked exception with a fixed message saying the password file is missing.
 */
package de.brametor.mailarchive.bennoarchive.exception;

public class PasswordFileNotFoundException extends Exception {

	@Override
	public String getMessage() {
		return "Error: Password file is not found";
	}
}
