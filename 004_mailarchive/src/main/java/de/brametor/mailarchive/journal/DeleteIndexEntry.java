/*
 * Journal entry recording the removal of an index entry for a hash; it is always SUCCESS and is
 * stamped by Clock when constructed.
 */
package de.brametor.mailarchive.journal;

import de.brametor.mailarchive.utils.Clock;

/**
 *  Journal entry deleted index.
 */
public class DeleteIndexEntry extends JournalEntry {

    private final String hashValue;

    public DeleteIndexEntry(final String hashValue) {
        super(Clock.getProvider().newDate(), JournalEntryState.SUCCESS);
        this.hashValue = hashValue;
    }

    /**
     *
     * @return message
     */
    @Override
    public String getMessage() {
        final StringBuilder sb = new StringBuilder(256);
        // For the hash abc, the message is DELETE INDEX ENTRY  "abc", with two spaces because the
        // literal ends in a space and the appended text starts with one.
        sb.append("DELETE INDEX ENTRY ").append(" \"").append(this.hashValue).append("\"");
        return sb.toString();
    }
}
