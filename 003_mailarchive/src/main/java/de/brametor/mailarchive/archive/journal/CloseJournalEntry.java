/*
 * Closing entry of a journal. Its message carries the SHA-256 hex of the journal file as it stood
 * before this line was added.
 */
package de.brametor.mailarchive.archive.journal;

import org.apache.log4j.Logger;

class CloseJournalEntry extends JournalEntry {
	private static final Logger LOGGER = Logger.getLogger(CloseJournalEntry.class);
	private final String oldHash;

	/**
	 * 
	 * @param oldHash
	 */
	public CloseJournalEntry(String oldHash) {
		super(JournalEntryState.SUCCESS);
		this.oldHash = oldHash;
	}

	
	public String getMessage()  {
		return "STOP       : Box Closed, hashcode before this line " + oldHash;
	}
}
