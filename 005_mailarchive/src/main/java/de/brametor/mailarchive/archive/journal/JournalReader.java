/*
 * Declares what a journal reader offers: listing all journal files under a repository path,
 * opening the oldest one, and wrapping a given journal path in a BufferedReader. FSJournalReader
 * implements these on the file system.
 */
package de.brametor.mailarchive.archive.journal;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

public abstract class JournalReader
{
    public abstract BufferedReader getJournalFile(String container, String boxYear);

    public abstract List<Path> getAllJournalFiles(Path repoPath) throws IOException;

    public abstract BufferedReader getOldestJournalFile(Path repoPath) throws IOException;

    public abstract BufferedReader createBufferedReaderFromPath(Path journalFile) throws IOException;


}
