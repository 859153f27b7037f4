/*
 * Deletes a single mail file and logs the result; a file that is already missing raises no error.
 */
package de.brametor.mailarchive.repo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RemoveMailRepo {

    private static final Logger LOGGER = LogManager.getLogger(RemoveMailRepo.class);

    public static void removeMailInRepo (Path fileToDelete){
        try {
            Files.deleteIfExists(fileToDelete);
            LOGGER.info("File "  + fileToDelete + " was deleted");
        } catch (IOException e) {
            // The exception is logged and swallowed, so callers cannot tell that the deletion
            // failed.
            LOGGER.error("File " + fileToDelete.getFileName().toString() + " was not deleted", e);
        }
    }
}
