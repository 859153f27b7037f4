package de.brametor.mailarchive.archive.journal;

import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.utils.Clock;

import java.util.Date;

/**
 * Base class for entries about a single mail document. The document is identified by the hex of
 * its metadata hash, not by a file name.
 */
public abstract class DocumentJournalEntry extends JournalEntry {

	private final MailDocument document;

	/**
	 * Constructor setting a date different from the current time.
	 * 
	 * @param date
	 *            the Date
	 * @param state
	 *            the Archiving state (success/fail)
	 * @param document
	 *            the document that is processed
	 */
	public DocumentJournalEntry(Date date, JournalEntryState state, MailDocument document) {
		super(date, state);
		this.document = document;
	}

	/**
	 * 
	 * @param state
	 *            the Archiving state (success/fail)
	 * @param document
	 *            the document that is processed
	 */
	public DocumentJournalEntry(JournalEntryState state, MailDocument document) {
		// The timestamp comes from the Clock provider rather than directly from the system clock.
		this(Clock.getProvider().newDate(), state, document);
	}

	/**
	 * the file that is/was archived
	 * 
	 * @return the file
	 */
	public MailDocument getDocument() {
		return this.document;
	}

	/**
	 * Requires a document with metadata, or a NullPointerException is thrown.
	 */
	public String getDocumentId() {
		return getDocument().getMetaData().getHashHex();
	}
}
