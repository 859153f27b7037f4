package de.brametor.mailarchive.journal;

import de.brametor.mailarchive.archive.container.IContainer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Interface for locating journal files within container directories.
 *
 * This interface abstracts the file discovery logic.
 *
 */
public interface JournalFileLocator {

    /**
     * Finds journal files in the given container directory.
     *
     * @param container the container to search in
     * @param basePath the base directory path
     * @return a stream of paths to journal files
     * @throws IOException if there's an error reading the directory
     */
    Stream<Path> findJournalFiles(IContainer container, String basePath) throws IOException;
}
