package de.brametor.mailarchive.maillistener;

import de.brametor.mailarchive.maildocument.MailDocument;

/**
 * Is thrown, if an exception occurs during archiving, that should not stop further
 * delivery attempts to another archive.
 *
 */
public class NonFailingArchivingException extends AbstractArchivingException {

	/**
	 * When deliverMail catches this, it logs at debug level and calls indexingFinished() on the
	 * mail. The delivery still counts as successful.
	 */
	public NonFailingArchivingException(MailDocument mail) {
		super(mail);
	}

	public NonFailingArchivingException(MailDocument mail, Exception innerException) {
		super(mail, innerException);
	}

	public NonFailingArchivingException(MailDocument mail, String message) {
		super(mail, message);
	}

	public NonFailingArchivingException(MailDocument mail, String message, Exception innerException) {
		super(mail, message, innerException);
	}

}
