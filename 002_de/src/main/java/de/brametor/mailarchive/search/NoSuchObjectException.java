package de.brametor.mailarchive.search;

/**
 * The searched index does not exist (yet).
 */
public class NoSuchObjectException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoSuchObjectException(String message, Throwable cause) {
		super(message, cause);
	}
}
