/*
 * Checked exception that only passes an optional message and cause on to Exception; it adds no
 * fields or behaviour of its own.
 */
package de.brametor.mailarchive.mailservice;

/**
 * Thrown if queue service throws some exception.
 * 
 *
 */
public class MailServiceException extends Exception {

	public MailServiceException() {
		super();
	}

	public MailServiceException(Exception innerException) {
		super(innerException);
	}

	public MailServiceException(String message) {
		super(message);
	}

	public MailServiceException(String message, Exception innerException) {
		super(message, innerException);
	}

}
