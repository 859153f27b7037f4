/*
 * Records a failing file and its message, stamped with Instant.now() at construction. The
 * streaming iterator collects these errors, and they reach callers through
 * JournalChecksumResult.errors.
 */
package de.brametor.mailarchive.journal;

import java.time.Instant;

/**
 * Represents an error that occurred during journal processing.
 */
public class ProcessingError {
    private final String file;
    private final String error;
    private final Instant timestamp;

    public ProcessingError(String file, String error) {
        this.file = file;
        this.error = error;
        // The time is taken when this object is built, which can come after the failure it
        // describes.
        this.timestamp = Instant.now();
    }

    public String getFile() {
        return file;
    }

    public String getError() {
        return error;
    }

    public Instant getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return String.format("ProcessingError[file=%s, error=%s, timestamp=%s]",
            file, error, timestamp);
    }
}
