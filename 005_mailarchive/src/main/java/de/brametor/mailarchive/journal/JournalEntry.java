package de.brametor.mailarchive.journal;

/**
 * Represents a parsed journal entry with timestamp, status, and checksum data.
 */
public record JournalEntry(String timestamp, boolean success, JournalOperation operation, ChecksumEntry checksumEntry) {

    /**
     * Returns a string representation for debugging and logging.
     */
    @Override
    public String toString() {
        // This labels the last component "checksum" instead of the record's default name,
        // checksumEntry.
        return String.format("JournalEntry[timestamp=%s, success=%s, operation=%s, checksum=%s]",
            timestamp, success, operation, checksumEntry);
    }
}
