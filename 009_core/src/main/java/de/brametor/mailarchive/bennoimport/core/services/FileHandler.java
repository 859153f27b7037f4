package de.brametor.mailarchive.bennoimport.core.services;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles file operations such as creating, removing, and checking files.
 */
public class FileHandler implements IFileHandler{

    // The logger instance for logging messages regarding file operations
    private static final Logger LOGGER = LogManager.getLogger(FileHandler.class);

    /**
     * Creates a file with the given filename in the specified directory.
     * If the file already exists, no action is taken.
     *
     * @param filePath The directory path, where the file should be created in.
     * @param fileName The name of the file to be created.
     * @param content The content to write into the file.
     * @throws IOException If an I/O error occurs.
     */
    public void createFile(Path filePath, String fileName, String content) throws IOException {
        Path storageUrlFile = filePath.resolve(fileName);
        // An existing file is never overwritten, even if its content differs; the write happens
        // only when no file exists yet.
        if (Files.exists(storageUrlFile)) {
            LOGGER.debug("File already exists: {}", storageUrlFile);
        } else {
            // writeString encodes as UTF-8 and creates the file.
            Files.writeString(storageUrlFile, content);
        }
    }

    /**
     * Removes the specified file.
     *
     * @param filePath The path of the file to be removed.
     * @throws IOException If an I/O error occurs during the deletion process.
     */
    public void removeFile(Path filePath) throws IOException {
        // A missing file is not an error, so this debug line also appears when nothing was
        // deleted.
        Files.deleteIfExists(filePath);
        LOGGER.debug("File has been deleted: {}", filePath);
    }

    /**
     * Checks if the specified file exists in the directory, and if it is the only file,
     * it will be removed from the file system.
     *
     * @param filePath The directory path to check for the file.
     * @param fileName The name of the file to check and remove if it's the only one.
     * @throws IOException If an I/O error occurs.
     */
    public void removeFileIfLast(Path filePath, String fileName) throws IOException {
        Path storageUrlFile = filePath.resolve(fileName);
        // If fileName is absent, nothing is removed.
        if (Files.exists(storageUrlFile)) {
            // Counts every entry, subdirectories included; since fileName is present, a count of 1
            // means it is the only entry.
            try (Stream<Path> stream = Files.list(filePath)) {
                long fileCount = stream.count();
                if (fileCount > 1) {
                    LOGGER.debug("Directory has more than one entry, not removing file: {}", storageUrlFile);
                } else {
                    removeFile(storageUrlFile);
                }
            }
        }
    }
}
