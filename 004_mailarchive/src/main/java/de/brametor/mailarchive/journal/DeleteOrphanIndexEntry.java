/*
 * Journal entry recording the removal of an orphan index entry for a hash; it is always SUCCESS
 * and is stamped by Clock when constructed.
 */
package de.brametor.mailarchive.journal;

import de.brametor.mailarchive.utils.Clock;

/**
 * Journal entry deleted orphan index.
 */
public class DeleteOrphanIndexEntry extends JournalEntry {

    private final String hashValue;

    public DeleteOrphanIndexEntry(final String hashValue) {
        super(Clock.getProvider().newDate(), JournalEntryState.SUCCESS);
        this.hashValue = hashValue;
    }

    @Override
    public String getMessage() {
        final StringBuilder sb = new StringBuilder(256);
        // For the hash abc, the message is DELETE ORPHAN INDEX ENTRY  "abc", with a doubled space
        // before the quoted hash.
        sb.append("DELETE ORPHAN INDEX ENTRY ").append(" \"").append(this.hashValue).append("\"");
        return sb.toString();
    }
}
