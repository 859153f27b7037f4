package de.brametor.mailarchive.maildocument;

/**
 * Completion fires once both indexing and archiving are done. Removal and indexing errors are
 * reported separately.
 */
public interface MailDocumentListener {
	public void processingCompleted();
	public void removingCompleted();
	public void processingError(Exception e);
	public void mailIsNotArchived();
}
