/*
 * Removes a directory and then its emptied parents, one level per recursive call, climbing until
 * it reaches a directory whose name equals the box year, a non-empty directory, a path that is not
 * a directory, or an I/O error; every outcome is logged and no exception reaches the caller.
 */
package de.brametor.mailarchive.repo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RemoveDirectoriesRepo {

    private static final Logger LOGGER = LogManager.getLogger(RemoveDirectoriesRepo.class);

    // Deletes empty directories upwards until a non-empty one or the box year directory is reached
    public static void deleteDirectory (Path actualDirectory, String boxYear) {
        // A directory named like boxYear is never deleted, so with boxYear "Y" and path
        // ".../Y/a/b", an empty b is removed, then a if it is now empty, and the climb stops at Y.
        if (!actualDirectory.getFileName().toString().equals(boxYear)) {
            if (Files.isDirectory(actualDirectory)) {
                try (Stream<Path> entries = Files.list(actualDirectory)) {
                    // Only the first entry is read, so even a large directory is judged non-empty
                    // cheaply.
                    if (entries.findFirst().isPresent()) {
                        LOGGER.info("  Directory " + actualDirectory.toAbsolutePath().toString() + " is not empty. Deletion is finished");
                    }
                    else {
                        try {
                            Files.delete(actualDirectory);
                            LOGGER.info("  Directory " + actualDirectory.toAbsolutePath().toString() + " was deleted");
                            // The parent is checked only after its child is gone, because the
                            // child's removal is what may have left the parent empty.
                            actualDirectory = actualDirectory.getParent();
                            deleteDirectory(actualDirectory, boxYear);
                        } catch (IOException e) {
                            LOGGER.error("  Directory " + actualDirectory.toAbsolutePath().toString() + " was not deleted", e);
                        }
                    }
                } catch (IOException e) {
                    // Failures of Files.list (the directory vanished or is unreadable) are logged
                    // and end the climb.
                    LOGGER.error("  Directory " + actualDirectory.toAbsolutePath().toString() + " was not deleted", e);
                }
            }
            else {
                LOGGER.info("  Directory " + actualDirectory.toAbsolutePath().toString() + " is not a directory. Deletion is finished");
            }
        }

    }
}
