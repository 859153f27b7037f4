/*
 * Holds one result page from JournalChecksumService.processContainer: the selected entries, the
 * count of all entries in range, a truncation flag, an optional message, the elapsed time and
 * per-file errors. The explicit canonical constructor turns null lists into empty lists and wraps
 * others in unmodifiable views. As a result, checksums() and errors() never return null, and
 * hasErrors needs no null check. Fields left unset on the Builder arrive as null lists (then
 * emptied), 0, false or a null message.
 */
package de.brametor.mailarchive.journal;

import java.util.Collections;
import java.util.List;

/**
 * Result container for checksum retrieval operations.
 *
 * Contains a list of checksum entries along with metadata about
 * the retrieval operation (counts, pagination info, errors, etc.).
 *
 */
public record JournalChecksumResult(
    List<ChecksumEntry> checksums,
    int totalCount,
    boolean truncated,
    String message,
    long processingTimeMillis,
    List<ProcessingError> errors
) {
    public JournalChecksumResult(List<ChecksumEntry> checksums, int totalCount, boolean truncated, String message,
                                 long processingTimeMillis, List<ProcessingError> errors) {
        // unmodifiableList is a read-only view, not a copy: changes the caller makes to the
        // original list later still appear in checksums().
        this.checksums = checksums != null ? Collections.unmodifiableList(checksums) : Collections.emptyList();
        // This is the count of every entry in range, not just the page. For example, offset 20,
        // limit 10 and 35 matches gives 10 checksums, totalCount 35 and truncated true, because 35
        // > 20 + 10.
        this.totalCount = totalCount;
        this.truncated = truncated;
        this.message = message;
        this.processingTimeMillis = processingTimeMillis;
        this.errors = errors != null ? Collections.unmodifiableList(errors) : Collections.emptyList();
    }

    /**
     * Creates a new builder for JournalChecksumResult.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Checks if any errors occurred during processing.
     */
    public boolean hasErrors() {
        // This depends on the constructor never leaving errors null.
        return !errors.isEmpty();
    }

    /**
     * Builder for JournalChecksumResult.
     */
    public static class Builder {
        private List<ChecksumEntry> checksums;
        private int totalCount;
        private boolean truncated;
        private String message;
        private long processingTimeMillis;
        private List<ProcessingError> errors;

        public Builder checksums(List<ChecksumEntry> checksums) {
            this.checksums = checksums;
            return this;
        }

        public Builder totalCount(int totalCount) {
            this.totalCount = totalCount;
            return this;
        }

        public Builder truncated(boolean truncated) {
            this.truncated = truncated;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder processingTimeMillis(long processingTimeMillis) {
            this.processingTimeMillis = processingTimeMillis;
            return this;
        }

        public Builder errors(List<ProcessingError> errors) {
            this.errors = errors;
            return this;
        }

        public JournalChecksumResult build() {
            return new JournalChecksumResult(checksums, totalCount, truncated, message, processingTimeMillis, errors);
        }
    }
}
