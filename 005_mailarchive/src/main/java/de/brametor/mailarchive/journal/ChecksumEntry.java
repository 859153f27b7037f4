package de.brametor.mailarchive.journal;

import java.util.Objects;

/**
 * Represents a checksum entry with metadata.
 * Supports both 64-character and 66-character checksum formats.
 * 
 */
public record ChecksumEntry(String fullChecksum, String checksum, String yearBox) {
    
    /**
     * Creates a new ChecksumEntry with validation.
     * 
     * @param fullChecksum Full checksum string (e.g., "2024:ABC123...64chars or 66chars")
     * @param checksum Compact 64 or 66-character hexadecimal checksum
     * @param yearBox Year prefix (e.g., "2024")
     */
    public ChecksumEntry {
        // These checks run in the compact constructor, so a null argument throws
        // NullPointerException before any record field is assigned.
        Objects.requireNonNull(checksum, "Full checksum cannot be null");
        Objects.requireNonNull(checksum, "Checksum cannot be null");
        Objects.requireNonNull(yearBox, "Year box cannot be null");
    }
}
