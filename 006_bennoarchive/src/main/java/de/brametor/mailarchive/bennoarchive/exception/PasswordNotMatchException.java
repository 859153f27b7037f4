package de.brametor.mailarchive.bennoarchive.exception;

/**
 * Carries the rejected input; getMessage does not quote it.
 */
public class PasswordNotMatchException extends Exception {

	private final String password;

	public PasswordNotMatchException(String password) {
		this.password = password;
	}

	@Override
	public String getMessage() {
		return "Error: Password is not correct";
	}
}
