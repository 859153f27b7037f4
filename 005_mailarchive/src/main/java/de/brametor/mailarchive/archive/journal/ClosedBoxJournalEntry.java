/*
 * Journal entry that always has SUCCESS state and names a closed box part and the hash it closed
 * with, rendered for example as BOX CLOSED "p": closed with hash h.
 */
package de.brametor.mailarchive.archive.journal;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * entry in a journal for closed boxes.
 */
public class ClosedBoxJournalEntry extends JournalEntry {
    private final Logger logger = LogManager.getLogger( ClosedBoxJournalEntry.class );

    private final String oldPart;

    private final String oldHash;

    public ClosedBoxJournalEntry( String oldPart, String hash ) {
        super( JournalEntry.JournalEntryState.SUCCESS );
        this.oldPart = oldPart;
        oldHash = hash;
    }

    @Override
    public String getMessage() {
        return "BOX CLOSED \"" + oldPart + "\": closed with hash " + oldHash;
    }

}
