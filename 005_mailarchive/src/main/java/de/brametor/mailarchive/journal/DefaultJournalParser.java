package de.brametor.mailarchive.journal;

import de.brametor.mailarchive.archive.journal.JournalReader;
import de.brametor.mailarchive.utils.ReverseLineReader;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Default implementation of JournalParser that handles standard journal file formats.
 * Supports both forward and reverse reading with efficient memory usage using iterators.
 * 
 * Handles different journal line formats:
 * - Standard format: "2024-01-01 10:00:00 UTC: (SUCCESS) ARCHIVED "2024:abcd1234...xyz00""
 * - Alternative format: any line with an ARCHIVED operation and a "YYYY:<66 hex chars>" token
 * 
 * Uses ReverseLineReader for efficient reverse file reading without loading entire files into memory.
 */
public class DefaultJournalParser implements JournalParser {
    
    private static final Logger LOGGER = LogManager.getLogger(DefaultJournalParser.class);
    
    // Standard journal line: timestamp, status, operation and quoted checksum,
    // optionally followed by trailing message text.
    private static final Pattern JOURNAL_LINE_PATTERN = Pattern.compile(
        "^(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2} UTC): \\((SUCCESS)\\) (ARCHIVED)\\s+\"([^\"]+)\"(?:\\s*:.*)?$",
        Pattern.CASE_INSENSITIVE
    );
    
    private static final Pattern CHECKSUM_PATTERN = Pattern.compile("[0-9A-F]{66}");
    /**
     * Uppercase hex only and unanchored, so find() locates the token anywhere in a line. Group 1
     * is the year.
     */
    private static final Pattern YEAR_BOX_PATTERN = Pattern.compile("(\\d{4}):[0-9A-F]{66}");    
    
    @Override
    public Iterator<JournalEntry> parseFile(Path journalFile, JournalReader reader, boolean reverse) throws IOException {
        // The JournalReader argument is used only for forward reading.
        if (reverse) {
            // Use ReverseLineReader for efficient reverse reading
            ReverseLineReader reverseReader = new ReverseLineReader(journalFile);
            return new ReverseJournalEntryIterator(reverseReader, journalFile);
        } else {
            // Forward reading using standard approach
            BufferedReader bufferedReader = reader.createBufferedReaderFromPath(journalFile);
            return new JournalEntryIterator(bufferedReader, journalFile);
        }
    }
    
    /**
     * Parse a single line, trying different formats.
     */
    private Optional<JournalEntry> parseLine(String line) {
        Optional<JournalEntry> journalEntry = Optional.empty();
        
        // Blank lines produce no entry rather than an error.
        if (line == null || line.trim().isEmpty()) {
            return journalEntry;
        }
        
        // Try standard journal format: "timestamp: (SUCCESS) ARCHIVED "yearBox:checksum""
        Matcher matcher = JOURNAL_LINE_PATTERN.matcher(line);
        if (matcher.matches()) {
            String timestamp = matcher.group(1);
            boolean success = "SUCCESS".equalsIgnoreCase(matcher.group(2));
            String status = matcher.group(3);
            String content = matcher.group(4);
            
            JournalOperation operation = JournalOperation.fromStatus(status);
            
            // Content that is not "yearBox:" plus 66 hex digits gives no entry here, and the line
            // falls through to the alternative format.
            journalEntry = extractChecksumEntry(content)
                .map(checksumEntry -> new JournalEntry(timestamp, success, operation, checksumEntry));
        }
        
        // Every line the standard pattern fails to turn into an entry gets the alternative scan,
        // including standard lines with bad content.
        if(journalEntry.isEmpty()) {
            // Try alternative format: just look for ARCHIVED operation with checksum
            return tryAlternativeFormat(line);
        }
        return journalEntry;
    }
    
    /**
     * Extract checksum entry from content in yearBox:checksum format,
     * e.g. "2024:<66 hex chars>".
     */
    private Optional<ChecksumEntry> extractChecksumEntry(String content) {
        if (content == null || content.trim().isEmpty()) {
            return Optional.empty();
        }
        
        // First, check if content contains a colon (yearBox:xxxchecksum format)
        if (content.contains(":")) {
            // Limit 2 splits only at the first colon. yearBox is not checked for four digits, and
            // fullChecksum keeps the whole content.
            String[] parts = content.split(":", 2);
            if (parts.length == 2) {
                String yearBox = parts[0];
                String checksumPart = parts[1];

                // Validate that the checksum part is a valid 66-character hex string
                if (isValidFullChecksum(checksumPart)) {
                    return Optional.of(new ChecksumEntry(content, checksumPart, yearBox));
                }
            }
        }
                
        return Optional.empty();
    }
    
    /**
     * Try to parse non-standard journal line formats.
     */
    private Optional<JournalEntry> tryAlternativeFormat(String line) {
        JournalOperation operation = JournalOperation.fromLine(line);

        // Only ARCHIVED lines are considered in this format.
        if (operation != JournalOperation.ARCHIVED) {
            return Optional.empty();
        }
        
        // Look for a "YYYY:<66 hex chars>" token in the line
        Matcher checksumMatcher = YEAR_BOX_PATTERN.matcher(line);
        if (checksumMatcher.find()) {
            String fullChecksum = checksumMatcher.group();
            String checksum = fullChecksum.substring(checksumMatcher.group(1).length() + 1);
            
            if (isValidFullChecksum(checksum)) {
                String yearBox = extractYearBox(line, checksum).orElse("");
                
                ChecksumEntry entry = new ChecksumEntry(fullChecksum, checksum, yearBox);

                if (!yearBox.isEmpty()) {
                    // No timestamp is available in this format
                    return Optional.of(new JournalEntry("unknown", true, operation, entry));
                }
            }
        }
        
        return Optional.empty();
    }
    
    /**
     * Extract year box from context around the checksum.
     */
    private Optional<String> extractYearBox(String line, String checksum) {
        // Look for year box pattern before the checksum
        Matcher matcher = YEAR_BOX_PATTERN.matcher(line);
        while (matcher.find()) {
            if (matcher.group().endsWith(checksum)) {
                return Optional.of(matcher.group(1));
            }
        }
        return Optional.empty();
    }

    /**
     * Validate that a checksum string is in the correct format.
     * 
     * @param checksum The checksum string to validate
     * @return true if the checksum is valid, false otherwise
     */
    private boolean isValidFullChecksum(String checksum) {
        return ChecksumValidator.isValid66Checksum(checksum);
    }
    
    /**
     * Internal iterator for reading journal entries using forward reading BufferedReader.
     * Handles resource cleanup and error recovery.
     */
    private class JournalEntryIterator implements Iterator<JournalEntry>, Closeable {
        private final BufferedReader bufferedReader;
        private final Path journalFile;
        private JournalEntry nextEntry;
        private int lineNumber;
        private int entriesFound;
        private boolean closed;
        
        JournalEntryIterator(BufferedReader bufferedReader, Path journalFile) {
            this.bufferedReader = bufferedReader;
            this.journalFile = journalFile;
            this.lineNumber = 0;
            this.entriesFound = 0;
            this.closed = false;
            // The first entry is prefetched, so reading starts when the iterator is constructed.
            advanceToNext();
        }
        
        @Override
        public boolean hasNext() {
            return nextEntry != null;
        }
        
        @Override
        public JournalEntry next() {
            if (nextEntry == null) {
                throw new NoSuchElementException("No more journal entries available");
            }
            
            JournalEntry result = nextEntry;
            advanceToNext();
            return result;
        }
        
        private void advanceToNext() {
            nextEntry = null;
            
            if (closed) {
                return;
            }
            
            try {
                String line;
                // Lines that do not parse are skipped silently. Unchecked exceptions from parsing
                // are logged at debug, so one bad line never ends iteration.
                while ((line = bufferedReader.readLine()) != null) {
                    lineNumber++;
                    
                    try {
                        Optional<JournalEntry> entry = parseLine(line);
                        if (entry.isPresent()) {
                            nextEntry = entry.get();
                            entriesFound++;
                            return;
                        }
                    } catch (Exception e) {
                        LOGGER.debug("Error parsing line {} in file {}: {}", 
                                   lineNumber, journalFile, e.getMessage());
                        // Continue to next line
                    }
                }
                
                // End of file reached
                closeQuietly();
                LOGGER.trace("Parsed {} entries from {}", entriesFound, journalFile);
                
            } catch (IOException e) {
                // A read error ends iteration as if the file were shorter. The caller sees no
                // exception and records no error.
                LOGGER.warn("Error reading journal file {}: {}", journalFile, e.getMessage());
                closeQuietly();
                // Iterator ends here due to I/O error
            }
        }
        
        /**
         * Closes the file before its end, for a caller that stops iterating early.
         */
        @Override
        public void close() {
            closeQuietly();
        }

        private void closeQuietly() {
            // The closed flag makes closing idempotent. It is set even when close() throws, so the
            // reader is never closed twice.
            if (!closed) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    LOGGER.debug("Error closing journal file {}: {}", journalFile, e.getMessage());
                }
                closed = true;
            }
        }
    }
    
    /**
     * Internal iterator for reading journal entries in reverse order using ReverseLineReader.
     * Provides efficient reverse reading without loading entire files into memory.
     */
    private class ReverseJournalEntryIterator implements Iterator<JournalEntry>, Closeable {
        private final ReverseLineReader reverseReader;
        private final Path journalFile;
        private JournalEntry nextEntry;
        private int lineNumber;
        private int entriesFound;
        private boolean closed;
        
        ReverseJournalEntryIterator(ReverseLineReader reverseReader, Path journalFile) {
            this.reverseReader = reverseReader;
            this.journalFile = journalFile;
            // lineNumber is decremented before use. For a 10-line file it starts at 11, and the
            // first line read, the file's last, is reported as 10.
            this.lineNumber = reverseReader.getTotalLines() + 1; // Start from last line
            this.entriesFound = 0;
            this.closed = false;
            advanceToNext();
        }
        
        @Override
        public boolean hasNext() {
            return nextEntry != null;
        }
        
        @Override
        public JournalEntry next() {
            if (nextEntry == null) {
                throw new NoSuchElementException("No more journal entries available");
            }
            
            JournalEntry result = nextEntry;
            advanceToNext();
            return result;
        }
        
        private void advanceToNext() {
            nextEntry = null;
            
            if (closed) {
                return;
            }
            
            try {
                String line;
                while ((line = reverseReader.readLine()) != null) {
                    lineNumber--;
                    
                    try {
                        Optional<JournalEntry> entry = parseLine(line);
                        if (entry.isPresent()) {
                            nextEntry = entry.get();
                            entriesFound++;
                            return;
                        }
                    } catch (Exception e) {
                        LOGGER.debug("Error parsing line {} in file {}: {}", 
                                   lineNumber, journalFile, e.getMessage());
                        // Continue to next line
                    }
                }
                
                // End of file reached
                closeQuietly();
                LOGGER.trace("Parsed {} entries from {} (reverse reading)", entriesFound, journalFile);
                
            } catch (IOException e) {
                LOGGER.warn("Error reading journal file {} in reverse: {}", journalFile, e.getMessage());
                closeQuietly();
                // Iterator ends here due to I/O error
            }
        }
        
        /**
         * Closes the file before its end, for a caller that stops iterating early.
         */
        @Override
        public void close() {
            closeQuietly();
        }

        private void closeQuietly() {
            if (!closed) {
                try {
                    reverseReader.close();
                } catch (IOException e) {
                    LOGGER.debug("Error closing journal file {}: {}", journalFile, e.getMessage());
                }
                closed = true;
            }
        }
    }
}
