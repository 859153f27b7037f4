/*
 * Reads a journal mail fully into memory and parses it as MIME. When the X-MS-Journal-Report
 * header is present, it asks the converter for an envelope-prefixed original mail. Mails without
 * that header come back unchanged as a new stream over the same bytes. On a parse or conversion
 * failure, the raw bytes are first stored through the validation, checksum and temp-file services,
 * and then a JournalingMailParsingError with the same message is thrown.
 */
package de.brametor.mailarchive.bennoimport.core.services.msjournal;

import de.brametor.mailarchive.bennoimport.core.exceptions.JournalingMailParsingError;
import de.brametor.mailarchive.bennoimport.core.models.Mail;
import de.brametor.mailarchive.bennoimport.core.services.ICalculateChecksum;
import de.brametor.mailarchive.bennoimport.core.services.IMailValidation;
import de.brametor.mailarchive.bennoimport.core.services.ITempFileHandling;
import de.brametor.mailarchive.bennoimport.core.utils.StreamUtils;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is responsible for handling Microsoft Journal mails.
 */
public class MicrosoftJournalMailHandlingService implements IJournalMailHandlingService {


    private static final Logger LOGGER = LogManager.getLogger(MicrosoftJournalMailHandlingService.class);
    private IJournalMailConverter microsoftJournalMailHandler;
    private final ITempFileHandling tempFileHandling;
    private final IMailValidation mailValidation;
    private final ICalculateChecksum calculateChecksum;
    public MicrosoftJournalMailHandlingService(IJournalMailConverter microsoftJournalMailHandler, ITempFileHandling tempFileHandling, IMailValidation mailValidation, ICalculateChecksum calculateChecksum) {
        this.microsoftJournalMailHandler = microsoftJournalMailHandler;
        this.tempFileHandling = tempFileHandling;
        this.mailValidation = mailValidation;
        this.calculateChecksum = calculateChecksum;
    }

    /**
     * Handles the given journal mail.
     *
     * @param journalMailStream The journal mail to handle.
     * @return The original mail from the journal mail.
     * @throws IOException If any error occurs while handling the journal mail.
     */
    @Override
    public InputStream getMailFromJournalMail(InputStream journalMailStream) throws IOException {
        // The bytes are buffered once because they are read several times: for MIME parsing, by
        // the converter, for the fallback store and for the unchanged return.
        byte[] mailBytes = StreamUtils.toByteArray(journalMailStream);

        try {
            MimeMessage journalMessage = new MimeMessage(Session.getDefaultInstance(new Properties()),
                    new ByteArrayInputStream(mailBytes));
            // Only the header's presence decides the path; its value is not inspected.
            if (journalMessage.getHeader("X-MS-Journal-Report") != null) {
                Optional<InputStream> mailOutput = microsoftJournalMailHandler.convert(mailBytes, journalMessage);
                if (mailOutput.isPresent()) {
                    LOGGER.debug("Successfully parsed journal mail and created Benno journal mail.");
                    return mailOutput.get();
                } else {
                    // This throw is inside the try, so the catch below also stores the raw mail
                    // before the error reaches the caller.
                    throw new JournalingMailParsingError("Failed to create Benno journal mail from the provided journal mail.");
                }
            } else {
                LOGGER.debug("X-MS-Journal-Report header doesn't exist in sent mail. In this case, the sent mail will be forwarded.");
            }
        } catch (JournalingMailParsingError ex) {
            // Errors from the converter and from the throw above are logged, stored and rethrown
            // as a new exception that carries only the message.
            LOGGER.error(ex.getMessage());
            handleException(new ByteArrayInputStream(mailBytes));
            throw new JournalingMailParsingError(ex.getMessage());
        } catch (MessagingException ex) {

            // Unparseable MIME takes the same store-then-throw path. IOExceptions from the
            // converter are not caught here and propagate without the raw mail being stored.
            handleException(new ByteArrayInputStream(mailBytes));
            LOGGER.error("Failed to parse journal mail", ex);
            throw new JournalingMailParsingError(ex.getMessage());
        }
        // Reached only when the header is absent, and returns the original bytes untouched.
        return  new ByteArrayInputStream(mailBytes);
    }

    /**
     * The raw bytes are turned into a Mail, its checksum is computed and a temp file is created.
     * An empty result or an IOException is only logged, so the caller still throws its own error.
     */
    private void handleException(InputStream journalMessage) {
        try {
            Optional<Mail> originalMail = mailValidation.createMail(journalMessage);
            if (originalMail.isPresent()) {
                tempFileHandling.createTempFileForStorageUrls(originalMail.get(),
                        calculateChecksum.calculateMailChecksum(originalMail.get()));
            } else {
                LOGGER.error("Failed to create temp file for journal mail");
            }
        } catch (IOException ex) {
            LOGGER.error("Failed to create temp file for journal mail", ex);
        }
    }
}
