package de.brametor.mailarchive.journal;

import de.brametor.mailarchive.utils.Clock;

/**
 * Journal entry for an index document whose mail file no longer exists in the repository. It is
 * always recorded as SUCCESS, timestamped by the Clock provider.
 */
public class DeleteDuplicateIndexEntry extends JournalEntry
{

    /**
     * value identifying the removed index entry
     */
    private final String hashValue;

    /**
     * Creates a Entry for a deleted duplicate index entry.
     * @param hashValue value identifying the removed index entry
     */
    public DeleteDuplicateIndexEntry(String hashValue) {
        super(Clock.getProvider().newDate(), JournalEntryState.SUCCESS);
        this.hashValue = hashValue;
    }

    /* (non-Javadoc)
	 * @see de.brametor.mailarchive.journal.JournalEntry#getMessage()
	 */
    @Override
    public String getMessage() {
        StringBuilder builder = new StringBuilder(256);
        // The value sits between double quotes, so it can be cut out by splitting on '"'.
        builder.append("DELETE DUPLICATE INDEX ENTRY  \"").append(hashValue).append("\""); //$NON-NLS-1$ //$NON-NLS-2$
        return builder.toString();
    }
}
