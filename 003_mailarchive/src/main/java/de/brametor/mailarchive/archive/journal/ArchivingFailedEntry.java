/*
 * Journal entry with state FAILED for a document that could not be archived, naming the document
 * by its hash and giving the cause. A null exception gives "Unknown cause" instead of a message.
 */
package de.brametor.mailarchive.archive.journal;

import de.brametor.mailarchive.maildocument.MailDocument;

public class ArchivingFailedEntry extends DocumentJournalEntry {

	private final Throwable exception;
	
	public ArchivingFailedEntry(MailDocument document, Throwable exception) {
		super(JournalEntryState.FAILED, document);
		this.exception = exception;
	}

	public String getMessage() {
		StringBuilder msgBuilder = new StringBuilder(256);
		msgBuilder.append("NOTARCHIVED \"").append(getDocumentId());
		if (exception != null) {
			msgBuilder.append("\": ").append(exception.getMessage());
		} else {
			msgBuilder.append("\": Unknown cause");
		}
		return msgBuilder.toString();
	}
}
