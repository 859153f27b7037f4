/*
 * Entry for a document that was already archived. It is logged as SUCCESS, naming the document's
 * hash and the identifier it was stored under before.
 */
package de.brametor.mailarchive.archive.journal;

import de.brametor.mailarchive.maildocument.MailDocument;

public class DuplicateDocumentEntry extends DocumentJournalEntry {

	private final String duplicate;
	
	public DuplicateDocumentEntry(MailDocument document,
			String duplicate) {
		super(JournalEntryState.SUCCESS, document);
		this.duplicate = duplicate;
	}

	public String getMessage() {
		StringBuilder msgBuilder = new StringBuilder(256);
		msgBuilder.append("DUPLICATE  \"").append(getDocumentId());
		msgBuilder.append("\": already archived as \"")
			.append(duplicate)
			.append("\"");
		return msgBuilder.toString();
	}
}
