/*
 * Runs one uploaded mail through a shared pipeline. The stream is buffered, parsed and validated
 * into a Mail, and given a checksum, and all three are then handed to a storage step. The two
 * entry points pick that step: one posts to remote storage URLs using the caller's authorization,
 * headers and host names, and the other writes to local storage. Failures inside the storage step
 * become status 500 responses, while errors before it propagate to the caller.
 */
package de.brametor.mailarchive.bennoimport.rest.services;

import de.brametor.mailarchive.bennoimport.core.models.Mail;
import de.brametor.mailarchive.bennoimport.core.models.authorization.AuthorizationResponse;
import de.brametor.mailarchive.bennoimport.core.models.authorization.UploadResponse;
import de.brametor.mailarchive.bennoimport.core.services.ICalculateChecksum;
import de.brametor.mailarchive.bennoimport.core.services.IMailHandling;
import de.brametor.mailarchive.bennoimport.core.services.IMailProcessing;
import de.brametor.mailarchive.bennoimport.core.services.IMailValidation;
import de.brametor.mailarchive.bennoimport.core.utils.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MailHandlingService implements IMailHandling {

    private static final Logger LOGGER = LogManager.getLogger(MailHandlingService.class);

    private final IMailValidation mailValidationService;
    private final ICalculateChecksum checksumService;
    private final IMailProcessing mailProcessingService;

    public MailHandlingService(IMailValidation mailValidationService, ICalculateChecksum checksumService, IMailProcessing mailProcessingService) {
        this.mailValidationService = mailValidationService;
        this.checksumService = checksumService;
        this.mailProcessingService = mailProcessingService;
    }


    public UploadResponse processMail(InputStream mailInputStream, AuthorizationResponse authorizationResponse, Map<String, String> requestHeaders, List<String> hostnames) throws IOException {
        // The lambda captures the authorization, headers and host names, so the remote call fits
        // the three-argument MailProcessor shape.
        return processMailInternal(mailInputStream, (mailOutputStream, mail, mailChecksum) ->
                mailProcessingService.processMailUrls(mailOutputStream, mail, mailChecksum, authorizationResponse, requestHeaders, hostnames)
        );
    }

    public UploadResponse processMail(InputStream mailInputStream) throws IOException {
        return processMailInternal(mailInputStream, mailProcessingService::processLocalFile);
    }

    private UploadResponse processMailInternal(InputStream mailStream, MailProcessor mailProcessor) throws IOException {
        // The whole stream is read into memory once, so the same bytes can be parsed here and sent
        // on later without rereading the input.
        try (ByteArrayOutputStream mailOutputStream = StreamUtils.convertToByteArrayOutputStream(mailStream)) {

            // Parsing works on a copy of the buffered bytes, which leaves mailOutputStream intact
            // for the storage step.
            Optional<Mail> mail = mailValidationService.createMail(new ByteArrayInputStream(mailOutputStream.toByteArray()));
            // An unparsable or rejected mail gets status 500 and no checksum, since none has been
            // computed yet.
            if (mail.isEmpty()) {
                LOGGER.error("Sent mail is empty");
                return new UploadResponse("Sent mail is empty", 500);
            }

            String mailChecksum = checksumService.calculateMailChecksum(mail.get());

            try {
                return mailProcessor.processMail(mailOutputStream, mail.get(), mailChecksum);
            } catch (Exception ex) {
                LOGGER.error("Error when processing mail: {}", ex.getMessage());
                return new UploadResponse(mailChecksum, ex.getMessage(), 500, mailChecksum);
            }
        }
    }

    /**
     * Common shape of both storage steps, so processMailInternal stays unaware of whether handling
     * is remote or local.
     */
    @FunctionalInterface
    private interface MailProcessor {
        UploadResponse processMail(ByteArrayOutputStream mailOutputStream, Mail mail, String mailChecksum) throws IOException;
    }

}
