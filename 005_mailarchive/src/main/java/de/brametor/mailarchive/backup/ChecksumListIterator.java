package de.brametor.mailarchive.backup;

import de.brametor.mailarchive.journal.ChecksumEntry;
import de.brametor.mailarchive.journal.ChecksumValidator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Iterator for reading checksum list files with detailed logging and validation.
 * 
 * This iterator:
 * - Skips lines starting with "#" (comments)
 * - Skips empty lines
 * - Logs invalid entries and continues processing
 * - Responsibility for closing the underlying stream is transferred to this iterator
 * - Validates yearbox format and checksum format
 */
public class ChecksumListIterator implements Iterator<ChecksumEntry>, AutoCloseable {

    private static final Logger LOGGER = LogManager.getLogger(ChecksumListIterator.class);

    private final BufferedReader reader;
    private ChecksumEntry nextEntry;
    private boolean finished;
    private long totalLines;
    private long validLines;
    private long invalidLines;
    private long commentLines;
    private long emptyLines;

    /**
     * The first entry is read at once, so hasNext is correct right after construction. A read
     * error here is logged and leaves the iterator empty.
     */
    public ChecksumListIterator(InputStream inputStream) {
        this.reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        this.finished = false;
        this.totalLines = 0;
        this.validLines = 0;
        this.invalidLines = 0;
        this.commentLines = 0;
        this.emptyLines = 0;

        // Pre-load the first valid entry
        advanceToNextValidEntry();
    }

    @Override
    public boolean hasNext() {
        // nextEntry always holds what next() will return, or null once input is exhausted.
        return nextEntry != null;
    }

    @Override
    public ChecksumEntry next() {
        if (nextEntry == null) {
            throw new NoSuchElementException("No more checksums available");
        }

        ChecksumEntry result = nextEntry;
        // Advances before returning, so hasNext already reflects the entry after this one.
        advanceToNextValidEntry();
        return result;
    }

    /**
     * Reads lines from the file until it finds a valid entry or reaches the end.
     * Skips comments, empty lines, and invalid entries (with logging).
     */
    private void advanceToNextValidEntry() {
        // Cleared first, so end of input or a read error makes hasNext false.
        nextEntry = null;

        if (finished) {
            return;
        }

        while (nextEntry == null && !finished) {
            try {
                String line = reader.readLine();

                if (line == null) {
                    finished = true;
                    break;
                }

                // Counts every line read, including the empty, comment and invalid ones.
                totalLines++;

                // Trim whitespace
                line = line.trim();

                // Skip empty lines
                if (line.isEmpty()) {
                    emptyLines++;
                    continue;
                }

                // Skip comments
                if (line.startsWith("#")) {
                    // Checked after trimming, so indented "#" lines count as comments too.
                    commentLines++;
                    continue;
                }

                // Parse the line
                ChecksumEntry entry = parseLine(line);
                if (entry != null) {
                    nextEntry = entry;
                    validLines++;
                } else {
                    invalidLines++;
                    // parseLine already logged the invalid entry
                }

            } catch (IOException e) {
                // A read error ends iteration; remaining lines are dropped with only this log
                // entry.
                LOGGER.error("Error reading checksum list: {}", e.getMessage());
                finished = true;
                break;
            }
        }
    }

    /**
     * Parses a line into a ChecksumEntry.
     * 
     * @param line The line to parse
     * @return ChecksumEntry if valid, null if invalid (with logging)
     */
    private ChecksumEntry parseLine(String line) {
        final String normalized = ChecksumValidator.normalizeYearBoxAndChecksum(line);
        if (normalized == null) {
            LOGGER.debug("Invalid checksum entry format: {}", line);
            return null;
        }
        // A non-null normalized string must contain ':'. The part before it is the yearbox and the
        // part after it the checksum.
        int colonIndex = normalized.indexOf(':');
        String yearBox = normalized.substring(0, colonIndex);
        String checksum = normalized.substring(colonIndex + 1);

        // Stores the normalized form, not the raw line.
        return new ChecksumEntry(normalized, checksum, yearBox);
    }
    
    /**
     * Validates the yearbox format.
     */
    private boolean isValidYearBox(String yearBox) {
        return ChecksumValidator.isValidYearBoxFormat(yearBox);
    }
    
    /**
     * Validates the checksum format.
     */
    private boolean isValidChecksum(String checksum) {
        return ChecksumValidator.isValid66Checksum(checksum);
    }
    
    /**
     * Returns the total number of lines processed.
     */
    public long getTotalLines() {
        return totalLines;
    }
    
    /**
     * Returns the number of valid entries found.
     */
    public long getValidLines() {
        return validLines;
    }
    
    /**
     * Returns the number of invalid entries found.
     */
    public long getInvalidLines() {
        return invalidLines;
    }
    
    /**
     * Returns the number of comment lines skipped.
     */
    public long getCommentLines() {
        return commentLines;
    }
    
    /**
     * Returns the number of empty lines skipped.
     */
    public long getEmptyLines() {
        return emptyLines;
    }
    
    /**
     * Returns a summary of the processing statistics.
     */
    public String getStatisticsSummary() {
        // Example: "Total lines: 5, Valid: 3, Invalid: 1, Comments: 1, Empty: 0". The last four
        // counts add up to the total.
        return String.format("Total lines: %d, Valid: %d, Invalid: %d, Comments: %d, Empty: %d",
                totalLines, validLines, invalidLines, commentLines, emptyLines);
    }
    
    @Override
    public void close() {
        try {
            if (reader != null) {
                // Closing the reader also closes the stream passed to the constructor, which this
                // iterator owns.
                reader.close();
            }
        } catch (IOException e) {
            LOGGER.warn("Error closing checksum list reader: {}", e.getMessage());
        }
    }
}
