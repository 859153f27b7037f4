package de.brametor.mailarchive.journal;

import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.archive.journal.FSJournalReader;
import de.brametor.mailarchive.archive.journal.JournalReader;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Streaming iterator that processes journal files entry by entry.
 * Supports both bounded and unbounded queries, reading each journal file in reverse.
 * 
 */
public class ChecksumStreamingIterator implements Iterator<ChecksumEntry>, AutoCloseable {
    
    private static final Logger LOGGER = LogManager.getLogger(ChecksumStreamingIterator.class);
    
    private final List<Path> journalFiles;
    private final JournalParser parser;
    private final ChecksumBoundary startBoundary;
    private final ChecksumBoundary endBoundary;
    private final boolean bounded;
    
    private final List<ProcessingError> errors;
    
    private int currentFileIndex;
    private Iterator<JournalEntry> currentEntryIterator;
    private ChecksumEntry nextEntry;
    private boolean selectionActive; // gating within a file for bounded traversal
    private boolean finished; // indicates iteration completed
    
    // Statistics
    private long totalProcessed;
    
    /**
     * Create a new streaming iterator with the specified configuration.
     * 
     * @param container The container to process
     * @param fileLocator Strategy for finding journal files
     * @param parser Journal parser for individual files
     * @param startBoundary Start boundary for bounded queries
     * @param endBoundary End boundary for bounded queries
     * @throws IOException if container access fails
     */
    public ChecksumStreamingIterator(IContainer container, JournalFileLocator fileLocator, JournalParser parser,
                                   ChecksumBoundary startBoundary, ChecksumBoundary endBoundary)
            throws IOException {
        
        this.parser = parser;
        this.startBoundary = startBoundary;
        this.endBoundary = endBoundary;
        // Null boundaries are accepted; only a present checksum on either side switches the
        // iterator into bounded mode.
        this.bounded = (startBoundary != null && startBoundary.isPresent()) || 
                      (endBoundary != null && endBoundary.isPresent());
        
        this.errors = new ArrayList<>();
        this.currentFileIndex = 0;
        this.totalProcessed = 0;
        this.finished = false;
        
        // Find and prepare journal files for processing
        String startChecksumForFileLocator = startBoundary != null ? startBoundary.checksum() : null;
        // The start checksum goes to the locator so it can skip year directories newer than the
        // "YYYY:" prefix.
        this.journalFiles = fileLocator.findJournalFiles(container, startChecksumForFileLocator)
                                      .collect(Collectors.toList());
        // The locator returns oldest first. Reversing here and parsing each file in reverse yields
        // entries newest to oldest, so the start boundary is met before the end boundary.
        Collections.reverse(journalFiles);
        // Initialize gating: if start boundary present we may need to emit nothing until matches & inclusive emits
        if (bounded) {
            boolean hasStart = startBoundary != null && startBoundary.isPresent();
            if (hasStart) {
                // With a start boundary, nothing is selected until an entry whose full checksum
                // equals it has been seen. If it never appears, every file is scanned and nothing
                // is emitted.
                selectionActive = false; // have to encounter start boundary first
            } else {
                selectionActive = true; // only end boundary specified -> active from beginning
            }
        } else {
            selectionActive = true; // unbounded iteration emits all matching ARCHIVED
        }
        
        // Start processing with the first valid entry
        advanceToNextValidEntry();
    }
    
    @Override
    public boolean hasNext() {
        return nextEntry != null;
    }
    
    @Override
    public ChecksumEntry next() {
        if (nextEntry == null) {
            throw new NoSuchElementException("No more checksums available");
        }
        
        ChecksumEntry result = nextEntry;
        // One-entry lookahead: the following entry is fetched before this one is returned, so a
        // call can read into further files.
        advanceToNextValidEntry();
        return result;
    }
    
    /**
     * Advance to the next valid entry, handling file transitions and boundary checks.
     */
    private void advanceToNextValidEntry() {
        nextEntry = null;
        if (finished) {
            return; // already completed
        }
        
        while (nextEntry == null && !finished) {
            // Get current entry iterator or move to next file
            if (currentEntryIterator == null || !currentEntryIterator.hasNext()) {
                if (!loadNextFile()) {
                    finished = true;
                    return; // no more files, no further expected inclusive end boundary
                }
            }
            
            // Process entries from current file
            while (currentEntryIterator.hasNext() && nextEntry == null) {
                JournalEntry entry = currentEntryIterator.next();
                // Counts every parsed entry, including failed, deleted and filtered ones.
                totalProcessed++;
                if (!entry.success()) continue;
                String checksum = entry.checksumEntry().checksum();
                JournalOperation op = entry.operation();
                // Delete entries are dropped before boundary checks, so a REPO_DELETE line can
                // never act as a start or end boundary.
                if (op == JournalOperation.REPO_DELETE) continue;
                if (bounded) {
                    if (!handleBoundedQuery(entry, checksum, op)) {
                        // handleBoundedQuery sets finished on an end condition; this stops the
                        // scan mid-file without reading later files.
                        if (finished) break; // ends processing
                        continue; // not selected yet or filtered
                    }
                } else {
                    if (op != JournalOperation.ARCHIVED) continue; // unbounded: only ARCHIVED
                }
                // If we reach here and selectionActive for an inclusive end boundary with non-archived op we skip
                if (op == JournalOperation.ARCHIVED) {
                    nextEntry = entry.checksumEntry();
                }
            }
        }
    }

    /**
     * Processes a bounded query entry. Returns true if entry should be emitted. Sets finished when end boundary reached.
     */
    private boolean handleBoundedQuery(JournalEntry entry, String checksum, JournalOperation op) {
        boolean hasStart = startBoundary != null && startBoundary.isPresent();
        boolean hasEnd = endBoundary != null && endBoundary.isPresent();
        String fullChecksum = entry.checksumEntry().fullChecksum();

        // Step 1: If we encounter start boundary and selection not yet active
        if (hasStart && fullChecksum.equals(startBoundary.checksum())) {
            // When start and end are the same checksum, the first match ends iteration and emits
            // at most that one entry.
            if (hasEnd && startBoundary.checksum().equals(endBoundary.checksum())) {
                // Same checksum scenario
                boolean includeStart = startBoundary.inclusive();
                boolean includeEnd = endBoundary.inclusive();
                if (includeStart && includeEnd && op == JournalOperation.ARCHIVED) {
                    // Return only this entry then finish
                    finished = true; // no further entries needed
                    return true;
                }
                finished = true; // nothing to return
                return false;
            }
            // If the start checksum appears again after selection is active, it falls through and
            // is treated like any other entry.
            if (!selectionActive) {
                selectionActive = true;
                if (startBoundary.inclusive()) {
                    // emit only if ARCHIVED
                    if (op == JournalOperation.ARCHIVED) return true;
                    return false; // inclusive but non-archived -> skip (but still active)
                }
                // exclusive -> do not emit start entry, continue
                return false;
            }
        }

        // Step 2: If we encounter end boundary while active
        if (hasEnd && fullChecksum.equals(endBoundary.checksum()) && selectionActive) {
            if (endBoundary.inclusive()) {
                if (op == JournalOperation.ARCHIVED) {
                    finished = true; // stop after returning
                    return true;
                }
                finished = true; // inclusive but not archived -> nothing more
                return false;
            }
            // exclusive end boundary
            finished = true; // we stop
            // An exclusive end stops iteration without emitting the boundary entry.
            return false;
        }

        // Step 3: While active and not boundary markers, select the entry
        if (!selectionActive) return false; // before start boundary reached
        return true;
    }
    
    /**
     * Loads the next journal file and creates an entry iterator.
     */
    private boolean loadNextFile() {
        if (currentFileIndex >= journalFiles.size()) {
            return false; // No more files
        }
        
        Path file = journalFiles.get(currentFileIndex++);
        
        try {
            JournalReader reader = new FSJournalReader();
            // Read every file in reverse, newest entries first
            currentEntryIterator = parser.parseFile(file, reader, true);
            return true;
            
        } catch (Exception e) {
            String error = String.format("Failed to process file: %s", e.getMessage());
            LOGGER.warn("Error processing journal file {}: {}", file, error);
            errors.add(new ProcessingError(file.toString(), error));
            
            // Try next file
            return loadNextFile();
        }
    }
    
    /**
     * Get total number of journal entries processed so far.
     */
    public long getTotalProcessed() {
        return totalProcessed;
    }
    
    /**
     * Get list of processing errors encountered so far.
     */
    public List<ProcessingError> getErrors() {
        // Read-only view that also reflects errors added later.
        return Collections.unmodifiableList(errors);
    }
    
    @Override
    public void close() {
        // The parser's iterators close their readers themselves at end of file or on a read
        // error; a file left before its end is closed here. Dropping the references makes
        // hasNext() return false.
        if (currentEntryIterator instanceof Closeable closeable) {
            try {
                closeable.close();
            } catch (IOException e) {
                LOGGER.debug("Error closing journal file: {}", e.getMessage());
            }
        }
        currentEntryIterator = null;
        nextEntry = null;
    }
}
