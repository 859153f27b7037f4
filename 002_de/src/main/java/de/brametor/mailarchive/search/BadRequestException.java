package de.brametor.mailarchive.search;

/**
 * A search request that cannot be run as given, e.g. an empty query.
 */
public class BadRequestException extends Exception {

	private static final long serialVersionUID = 1L;

	public BadRequestException(String message) {
		super(message);
	}
}
