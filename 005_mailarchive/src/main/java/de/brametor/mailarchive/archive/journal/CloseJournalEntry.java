/*
 * Journal entry that always has SUCCESS state and records a box close. Its message carries the
 * hash of the journal content written before it.
 */
package de.brametor.mailarchive.archive.journal;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * special version of JournalEntry for Closing entries.
 */
class CloseJournalEntry extends JournalEntry {
    private static final Logger LOGGER = LogManager.getLogger( CloseJournalEntry.class );

    private final String oldHash;

    public CloseJournalEntry( String hash ) {
        super( JournalEntry.JournalEntryState.SUCCESS );
        oldHash = hash;
    }

    @Override
    public String getMessage() {
        return "STOP       : Box Closed, hashcode before this line " + oldHash;
    }
}
