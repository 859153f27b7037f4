package de.brametor.mailarchive.archive.journal;

import org.apache.log4j.Logger;

/**
 * JournalEntry for the start of the Journal
 *
 */
class StartJournalEntry extends JournalEntry
{
	private final Logger logger = Logger.getLogger(StartJournalEntry.class);

	private final String actualPart;

	private final String oldPart;

	private final String oldHash;

	/**
	 * Creates a JournalEntry marking the first Journal of the Box.
	 * 
	 * @param actualPart the filehandle of the actual Journalfile
	 */
	public StartJournalEntry(final String actualPart)
	{
		// With no predecessor both old fields stay null, which getMessage shows as a fresh
		// journal.
		this(actualPart, null, null);
	}

	/**
	 * Creates a JournalEntry marking the continuation of a previous Journal
	 * 
	 * @param actualPart the filehandle of the actual Journalfile
	 * @param oldPart the filehandle of the old Journalfile, may be null
	 * @param oldHash the hash of the old Journal, may be null
	 */
	StartJournalEntry(final String actualPart, final String oldPart, final String oldHash)
	{
		// A start entry is always recorded as SUCCESS, with or without a predecessor.
		super(JournalEntryState.SUCCESS);

		this.actualPart = actualPart;

		this.oldPart = oldPart;

		this.oldHash = oldHash;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getMessage()
	{
		String message;

		// Only oldHash picks the branch, so an entry with a hash but a null oldPart still gets the
		// continuation text.
		if (oldHash == null)
		{
			message = "START      \"" + actualPart + "\": Journal startet without predecessor";
		}
		else
		{
			message =
					"START      \"" + actualPart + "\": Continuing journal \"" + oldPart + "\" with hash " + oldHash;
		}

		return message;

	}

}
