package de.brametor.mailarchive.archive.journal;

/**
 * a journal to write entries to
 * 
 */
public interface IJournal {

	void addEntry(JournalEntry entry);

	String getIdentifier();
	
	/**
	 * FSJournal returns the SHA-256 hex of the archived journal, or an empty string when it was
	 * already read-only.
	 */
	String closeJournal();
}
