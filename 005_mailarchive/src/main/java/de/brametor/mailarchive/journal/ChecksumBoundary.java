package de.brametor.mailarchive.journal;

/**
 * Immutable boundary specification for checksum ranges with inclusive/exclusive semantics.
 * Used to define start and end points for checksum retrieval operations.
 * 
 * Examples:
 * - ChecksumBoundary.at("ABC123") - starts at ABC123 (inclusive)
 * - ChecksumBoundary.exclusive("ABC123") - starts after ABC123 (exclusive)
 * 
 * @param checksum The checksum value for this boundary, or null for no boundary
 * @param inclusive Whether this boundary includes the checksum itself in the result set
 */
public record ChecksumBoundary(String checksum, boolean inclusive) {
    
    /**
     * Create an inclusive boundary at the given checksum.
     * 
     * @param checksum The checksum value
     * @return ChecksumBoundary that includes the checksum
     */
    public static ChecksumBoundary at(String checksum) {
        return new ChecksumBoundary(checksum, true);
    }
    
    /**
     * Create an exclusive boundary starting after the given checksum.
     * 
     * @param checksum The checksum value
     * @return ChecksumBoundary that excludes the checksum
     */
    public static ChecksumBoundary exclusive(String checksum) {
        return new ChecksumBoundary(checksum, false);
    }
    
    /**
     * Check if this boundary has a checksum constraint.
     * 
     * @return true if checksum is not null/blank
     */
    public boolean isPresent() {
        // A null or whitespace-only checksum counts as absent, so such a boundary imposes no
        // constraint whatever its inclusive flag says.
        return checksum != null && !checksum.isBlank();
    }
    
    @Override
    public String toString() {
        // Absent boundaries print without the flag, since the flag has no effect then.
        if (!isPresent()) {
            return "ChecksumBoundary[none]";
        }
        return String.format("ChecksumBoundary[%s, %s]", 
                           checksum, 
                           inclusive ? "inclusive" : "exclusive");
    }
}
