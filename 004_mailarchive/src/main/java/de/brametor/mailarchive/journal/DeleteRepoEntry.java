/*
 * Journal entry recording the deletion of a stored mail by its hash; it is always SUCCESS and is
 * stamped by Clock when constructed.
 */
package de.brametor.mailarchive.journal;

import de.brametor.mailarchive.utils.Clock;

/**
 * Journal entry deleted mail E-Mail.
 */
public class DeleteRepoEntry extends JournalEntry {

    private final String hashValue;

    public DeleteRepoEntry(final String hashValue) {
        super(Clock.getProvider().newDate(), JournalEntryState.SUCCESS);
        this.hashValue = hashValue;
    }

    @Override
    public String getMessage() {
        final StringBuilder sb = new StringBuilder(256);
        // For the hash abc, the message is DELETE REPO ENTRY  "abc", with a doubled space before
        // the quoted hash.
        sb.append("DELETE REPO ENTRY ").append(" \"").append(this.hashValue).append("\"");
        return sb.toString();
    }
}
