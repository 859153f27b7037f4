package de.brametor.mailarchive.maillistener;

import de.brametor.mailarchive.maildocument.MailDocument;

/**
 * Is thrown, when a mail is already found in an archive and thus should not
 * be added again.
 *
 *
 */
public class DocumentAlreadyArchivedException extends AbstractArchivingException {

	/**
	 * Signals that the mail is already in the archive. getMessage() adds the mail description in
	 * front, so a message need not repeat it.
	 */
	public DocumentAlreadyArchivedException(MailDocument mail) {
		super(mail);
	}

	public DocumentAlreadyArchivedException(MailDocument mail, Exception innerException) {
		super(mail, innerException);
	}

	public DocumentAlreadyArchivedException(MailDocument mail, String message) {
		super(mail, message);
	}

}
