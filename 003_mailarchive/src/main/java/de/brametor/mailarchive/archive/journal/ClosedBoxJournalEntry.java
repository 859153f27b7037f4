/*
 * Success entry stating that a box part was closed, with the part name and hash passed in by the
 * caller.
 */
package de.brametor.mailarchive.archive.journal;

import org.apache.log4j.Logger;

/**
 * closed box entry for a journal
 * 
 */
public class  ClosedBoxJournalEntry extends JournalEntry {
	private final Logger logger = Logger.getLogger(ClosedBoxJournalEntry.class);
	private final String oldPart;
	private final String oldHash;
	/**
	 * 
	 * @param oldPart
	 * @param oldHash
	 */
	public ClosedBoxJournalEntry(String oldPart, String oldHash) {
		super(JournalEntryState.SUCCESS);
		this.oldPart = oldPart;
		this.oldHash = oldHash;
	}


	/**
	 * For part P and hash H this gives: BOX CLOSED "P": closed with hash H.
	 */
	public String getMessage() {
		final StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("BOX CLOSED \"").append(oldPart).append("\": ");
		stringBuilder.append("closed with hash ").append(oldHash);
		return stringBuilder.toString();
	}
}
