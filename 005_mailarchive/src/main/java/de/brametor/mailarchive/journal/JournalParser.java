package de.brametor.mailarchive.journal;

import de.brametor.mailarchive.archive.journal.JournalReader;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Iterator;

/**
 * Interface for parsing journal files and extracting entries.
 *
 * This interface abstracts the parsing logic.
 *
 */
public interface JournalParser {

    /**
     * Parses a journal file and returns an iterator over its entries.
     *
     * @param journalPath the path to the journal file
     * @param journalReader the reader to use for parsing
     * @param strict whether to use strict parsing mode
     * @return an iterator over the journal entries
     * @throws IOException if there's an error reading the file
     */
    Iterator<JournalEntry> parseFile(Path journalPath, JournalReader journalReader,
                                     boolean strict) throws IOException;
}
