package de.brametor.mailarchive.bennoimport.core.services;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service class to handle directory operations.
 * This class provides functionality to create and delete directories.
 */
public class DirectoryHandler implements IDirectoryHandler{

    private static final Logger LOGGER = LoggerFactory.getLogger(DirectoryHandler.class);

    /**
     * Creates a temporary directory if it does not already exist.
     *
     * @param dirPath the path of the directory to be created
     * @throws IOException if an I/O error occurs
     */
    public void createDirectory(Path dirPath) throws IOException {
        // Only the last path element is created, so a missing parent makes createDirectory throw.
        // A plain file already at dirPath also counts as existing and is left alone.
        if (!Files.exists(dirPath)) {
            LOGGER.debug("Creating temp-directory: {}", dirPath);
            Files.createDirectory(dirPath);
        } else {
            LOGGER.debug("Directory already exists: {}", dirPath);
        }
    }

    /**
     * Deletes a directory if it exists and is empty.
     *
     * @param dirPath the path of the directory to be deleted
     * @return true if the directory was deleted
     * @throws IOException if an I/O error occurs
     */
    public boolean deleteDirectory(Path dirPath) throws IOException {
        // A missing path or a non-directory returns false instead of throwing.
        if (Files.isDirectory(dirPath)) {
            // The listing must be closed to release the directory handle; findAny stops at the
            // first entry.
            try (Stream<Path> filesInDir = Files.list(dirPath)) {
                if (filesInDir.findAny().isEmpty()) {
                    LOGGER.debug("Deleting empty directory: {}", dirPath);
                    Files.delete(dirPath);
                    return true;
                } else {
                    LOGGER.debug("Directory is not empty: {}", dirPath);
                }
            }
        } else {
            LOGGER.debug("Directory does not exist: {}", dirPath);
        }
        return false;
    }
}
