/*
 * Journals a mail document that failed to store in S3 by creating a FAILED entry that keeps the
 * cause, which getMessage later formats.
 */
package de.brametor.mailarchive.storage.s3.journal;

import de.brametor.mailarchive.archive.journal.DocumentJournalEntry;
import de.brametor.mailarchive.archive.journal.JournalEntry;
import de.brametor.mailarchive.maildocument.MailDocument;

public class S3FailJournalEntry extends DocumentJournalEntry {

	/**
	 * May be null; getMessage then reports "Unknown cause".
	 */
	private final Throwable exception;
	
	public S3FailJournalEntry(MailDocument doc, Throwable t) {
		super(JournalEntry.JournalEntryState.FAILED, doc);
		exception=t;
	}

	@Override
	public String getMessage() {
		StringBuilder sb=new StringBuilder(256);
		sb.append("S3FAIL \"").append(getDocumentId());
		// Both branches close the quote, giving S3FAIL "id": cause; a cause with a null message
		// appends the text null.
		if(exception!=null) {
			sb.append("\": ").append(exception.getMessage());
		}
		else {
			sb.append("\": Unknown cause");
		}
		return sb.toString();
	}

}
