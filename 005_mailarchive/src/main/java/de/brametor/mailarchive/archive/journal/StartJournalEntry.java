/*
 * Journal entry marking the start of a journal part, always in SUCCESS state. The public
 * constructor starts a journal with no predecessor, while the package-private one also records the
 * previous part and its hash for a continuation.
 */
package de.brametor.mailarchive.archive.journal;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class StartJournalEntry extends JournalEntry
{
    private final Logger logger = LogManager.getLogger(StartJournalEntry.class);

    private final String actualPart;
    private final String oldPart;
    private final String oldHash;

    public StartJournalEntry(String actualPart)
    {
        this(actualPart, null, null);
    }

    StartJournalEntry(String actualPart, String oldPart, String oldHash) {
        super(JournalEntry.JournalEntryState.SUCCESS);
        this.actualPart = actualPart;
        this.oldPart = oldPart;
        this.oldHash = oldHash;
    }

    @Override
    public String getMessage() {
        // Only oldHash chooses the wording, so a continuation given a null hash is reported as
        // having no predecessor.
        if(oldHash==null)
        	return "START      \""+actualPart+"\": Journal startet without predecessor";
        else
        	return "START      \""+actualPart+"\": Continuing journal \""+oldPart+"\" with hash "+oldHash;
    }

}
