/*
 * Stores a mail in a local inbox directory and keeps a temporary file under the archive directory
 * name while it does so. processLocalFile first creates the temp file, then has the file processor
 * write the mail into the inbox, and finally reports the outcome to the temp file handler: true on
 * success, false on every failure. IOException and unchecked errors are rethrown after that
 * cleanup. An already-written file is only logged and treated as done.
 */
package de.brametor.mailarchive.bennoimport.rest.services;

import de.brametor.mailarchive.bennoimport.core.exceptions.FileIsAlreadyWrittenException;
import de.brametor.mailarchive.bennoimport.core.models.Mail;
import de.brametor.mailarchive.bennoimport.core.services.IProcessFile;
import de.brametor.mailarchive.bennoimport.core.services.ITempFileHandling;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is used to handle the local file storage of mails
 */
public class LocalFileHandlingService implements ILocalFileHandling {

    private static final Logger LOGGER = LogManager.getLogger(LocalFileHandlingService.class);

    private final IProcessFile processFile;
    private final String defaultInboxPath;
    private final ITempFileHandling tempFileHandling;

    /**
     * Directory name passed to the temp file handler for every temp file made here.
     */
    private static final String TEMP_FILE_DIRECTORY_NAME = "archive";

    public LocalFileHandlingService(IProcessFile processFile, String defaultInboxPath, ITempFileHandling tempFileHandling) {
        this.processFile = processFile;
        this.defaultInboxPath = defaultInboxPath;
        this.tempFileHandling = tempFileHandling;
    }


    public void processLocalFile(ByteArrayOutputStream mailOutputStream, Mail mail, String mailChecksum) throws IOException {

        // Declared outside the try so that each catch block can hand it to handleTempFile; if
        // creating the file throws, null is passed.
        Path tempFile = null;

        try {
            tempFile = tempFileHandling.createTempFileForLocalFileWithDirPath(mail, mailChecksum, TEMP_FILE_DIRECTORY_NAME);
            processLocalPath(mail, mailChecksum);
            // Reached only after the inbox write succeeded, so true marks a stored mail.
            tempFileHandling.handleTempFile(tempFile, true);

        } catch (IOException ex) {
            LOGGER.error("Error while processing mail: {}.", ex.getMessage());
            tempFileHandling.handleTempFile(tempFile, false);
            throw ex;

        } catch (FileIsAlreadyWrittenException ex) {
            // Swallowed: the method returns normally, so callers see the same outcome as after a
            // fresh write.
            LOGGER.warn("File is already written: {}.", ex.getMessage());
            tempFileHandling.handleTempFile(tempFile, false);

        } catch (Exception ex) {
            LOGGER.debug("Unknown error processing local file: {}.", ex.getMessage());
            tempFileHandling.handleTempFile(tempFile, false);
            throw ex;
        }
    }

    private void processLocalPath(Mail mail, String mailChecksum) throws IOException, FileIsAlreadyWrittenException {
        // The inbox is checked before each write. A missing directory becomes an IOException,
        // which the IOException branch above handles by passing false and then rethrowing.
        if (Files.exists(Path.of(defaultInboxPath))) {
            processFile.processFile(mail, defaultInboxPath, mailChecksum);
            LOGGER.info("Mail {} written to local inboxPath: {}", mailChecksum, defaultInboxPath);
        } else {
            LOGGER.error("Inbox path does not exist");
            throw new IOException("Inbox path does not exist");
        }
    }

}
