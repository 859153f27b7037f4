/*
 * Journal entry recording that a mail, identified by its hash, was tagged invisible; it is always
 * SUCCESS and is stamped by Clock when constructed.
 */
package de.brametor.mailarchive.journal;

import de.brametor.mailarchive.utils.Clock;

/**
 * Journal entry tag or remove tag invisible for external visibility.
 */
public class HideMailEntry extends JournalEntry {

    // hash string
    private final String hashValue;

    public HideMailEntry(final String hashValue) {
        super(Clock.getProvider().newDate(), JournalEntryState.SUCCESS);
        this.hashValue = hashValue;
    }

    @Override
    public String getMessage() {
        final StringBuilder sb = new StringBuilder(256);
        // For the hash abc, the message is ADDED TAG MAIL IS INVISIBLE  "abc", with a doubled
        // space before the quoted hash.
        sb.append("ADDED TAG MAIL IS INVISIBLE ").append(" \"").append(this.hashValue).append("\"");

        return sb.toString();
    }
}
