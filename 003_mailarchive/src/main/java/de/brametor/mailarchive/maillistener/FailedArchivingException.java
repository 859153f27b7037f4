package de.brametor.mailarchive.maillistener;

import de.brametor.mailarchive.maildocument.MailDocument;

/**
 * Is thrown, when it was not possible to archive the mail into an archive,
 * due to some errors.
 *
 *
 */
public class FailedArchivingException extends AbstractArchivingException {

	/**
	 * When deliverMail catches this, it marks the whole delivery unsuccessful. processFile then
	 * moves the file to the error suffix. The remaining listeners are still called.
	 */
	public FailedArchivingException(MailDocument mail) {
		super(mail);
	}

	public FailedArchivingException(MailDocument mail, Exception innerException) {
		super(mail, innerException);
	}

	public FailedArchivingException(MailDocument mail, String message) {
		super(mail, message);
	}

	public FailedArchivingException(MailDocument mail, String message, Exception innerException) {
		super(mail, message, innerException);
	}

}
