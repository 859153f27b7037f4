package de.brametor.mailarchive.bennoimport.core.services;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The {@code MailDelete} class provides functionality for deleting mail files.
 * It implements the {@link IMailDelete} interface.
 */
public class MailDelete implements IMailDelete {

    /**
     * Logger for the MailDelete class.
     */
    private static final Logger LOGGER = LogManager.getLogger(MailDelete.class);

    /**
     * Deletes the specified mail file if it exists.
     *
     * @param mailPath the path to the mail file to be deleted; must not be {@code null}
     * @throws NullPointerException if {@code mailPath} is {@code null}
     */
    public void deleteMailFile(Path mailPath) throws NullPointerException {
        Objects.requireNonNull(mailPath, "mailPath must not be null");

        // A missing file is skipped without a log entry.
        if (Files.exists(mailPath)) {
            try {
                Files.delete(mailPath);
                LOGGER.debug("The following file was deleted: {}", mailPath);
            } catch (IOException ex) {
                LOGGER.warn("The file could not be deleted: {}", mailPath, ex);
            }
        }
    }
}
