/*
 * Processes one received mail in order: it authenticates the request for the recipient, builds the
 * upload URL, unwraps journal mail, computes a checksum, writes a temp copy and uploads the
 * received bytes to the inbox endpoint. Authentication runs through a two-link chain whose
 * successful handler supplies both the request headers and the URL rewrite. The finally block
 * hands the temp file to the temp-file service together with whether processing succeeded. The
 * upload reply is kept in a static field that the message handler reads right after messageArrived
 * returns.
 */
package de.brametor.mailarchive.bennoimport.smtp.listeners;

import de.brametor.mailarchive.bennoimport.core.config.yaml.Jwt;
import de.brametor.mailarchive.bennoimport.core.exceptions.HttpClientException;
import de.brametor.mailarchive.bennoimport.core.models.Mail;
import de.brametor.mailarchive.bennoimport.core.services.ICalculateChecksum;
import de.brametor.mailarchive.bennoimport.core.services.IMailCreator;
import de.brametor.mailarchive.bennoimport.core.services.ITempFileHandling;
import de.brametor.mailarchive.bennoimport.core.services.msjournal.IJournalMailHandlingService;
import de.brametor.mailarchive.bennoimport.smtp.authentication.AuthenticationHandler;
import de.brametor.mailarchive.bennoimport.smtp.authentication.JwtAuthHandler;
import de.brametor.mailarchive.bennoimport.smtp.authentication.MessageContextAuthHandler;
import de.brametor.mailarchive.bennoimport.smtp.config.Benno;
import de.brametor.mailarchive.bennoimport.smtp.exceptions.BennoImportSmtpException;
import de.brametor.mailarchive.bennoimport.smtp.request.IMailUploader;
import de.brametor.mailarchive.bennoimport.smtp.validators.IBasicAuthUsernamePasswordValidator;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.subethamail.smtp.MessageContext;

public class BennoMessageListener implements IBennoMessageListener {
    private static final Logger LOGGER = LogManager.getLogger(BennoMessageListener.class);
    private final IMailUploader mailUploader;
    private final Benno bennoConfig;
    private final ICalculateChecksum calculateChecksum;
    private final IMailCreator mailCreator;
    /**
     * Static, so one value is shared by every listener instance, and getResponseMessage returns
     * whatever any instance set last.
     */
    private static String responseMessage = "";
    private final ITempFileHandling tempFileHandling;
    private final IJournalMailHandlingService journalMailHandlingService;
    private final AuthenticationHandler authChain;

    public BennoMessageListener(IBasicAuthUsernamePasswordValidator bennoUsernamePasswordValidator, IMailUploader mailUploader,
                            Benno bennoConfig, Jwt jwtConfig, ITempFileHandling tempFileHandling,
                            ICalculateChecksum calculateChecksum, IMailCreator mailCreator,
                            IJournalMailHandlingService journalMailHandlingService) {
        this.mailUploader = mailUploader;
        this.bennoConfig = bennoConfig;
        this.tempFileHandling = tempFileHandling;
        this.calculateChecksum = calculateChecksum;
        this.mailCreator = mailCreator;
        this.journalMailHandlingService = journalMailHandlingService;

        AuthenticationHandler messageContextAuth = new MessageContextAuthHandler(bennoUsernamePasswordValidator);
        AuthenticationHandler jwtAuth = new JwtAuthHandler(bennoConfig, jwtConfig);

        // The JWT handler is the head of the chain, with the message-context handler set as its
        // next link.
        jwtAuth.setNext(messageContextAuth);

        this.authChain = jwtAuth;
    }

    @Override
    public void messageArrived(MessageContext messageContext, String sender, String recipient, byte[] mailBytes) {
        LOGGER.debug("Message arrived from sender: {} to recipient: {}", sender, recipient);
        // Stays null if a step fails before the temp file is created, and is passed to
        // handleTempFile that way.
        Path tempFile = null;
        // Starts true; only the ERROR check and the caught exceptions set it to false before
        // finally runs.
        boolean mailProcessed = true;
        try (ByteArrayInputStream mailStream = new ByteArrayInputStream(mailBytes)) {
            StringBuilder url = new StringBuilder(bennoConfig.getRestEndpoint().getInboxUrl());

            // The result yields the headers to send and the handler that succeeded, which then
            // decides how the recipient alters the inbox URL.
            var authResult = authChain.authenticate(messageContext, recipient);
            Map<String, String> headers = authResult.getHeaders();
            AuthenticationHandler authenticationHandler = authResult.getSuccessfulHandler();

            url = authenticationHandler.modifyUrl(url, recipient);

            // The processed stream only feeds the Mail model, checksum and temp file; the upload
            // below still sends the received bytes unchanged.
            InputStream processedMailStream = journalMailHandlingService.getMailFromJournalMail(mailStream);

            Mail mail = mailCreator.convertInputStreamToMail(processedMailStream);

            String checksum = calculateChecksum.calculateMailChecksum(mail);
            tempFile = tempFileHandling.createTempFileForSMTP(mail, checksum, new String[] {recipient});

            String responseString = mailUploader.uploadMail(headers, url.toString(), mailBytes);
            // Stored before the check, so the field holds this reply whether or not it signals an
            // error.
            this.setResponseMessage(responseString);

            // Any occurrence of ERROR in the reply counts as failure. The thrown runtime exception
            // is not caught below, so it passes through finally with mailProcessed false and
            // reaches the message handler.
            if(responseString.contains("ERROR")){
                mailProcessed = false;
                LOGGER.error("Mail from {} to {} upload failed: {}", sender, recipient, responseString);
                throw new BennoImportSmtpException(responseString);
            }

            LOGGER.info("Mail from {} to {} uploaded to inboxUrl: {}", sender, recipient, checksum);
        } catch (FileNotFoundException ex) {
            mailProcessed = false;
            LOGGER.error("Configuration file cannot be found", ex);
            throw new BennoImportSmtpException("Configuration file cannot be found", ex);
        } catch (HttpClientException ex) {
            mailProcessed = false;
            LOGGER.warn("Error occurred while sending mail from " + sender + " to " + recipient + " to inboxUrl", ex);
            throw new BennoImportSmtpException("Error occurred while sending mail to inboxUrl", ex);
        } catch (IOException ex) {
            mailProcessed = false;
            throw new BennoImportSmtpException("Error occurred while processing mail from " + sender + " to " + recipient, ex);
        } finally {
            tempFileHandling.handleTempFile(tempFile, mailProcessed);
        }
    }

    public String getResponseMessage(){
        return responseMessage;
    }

    public void setResponseMessage(String response){
        responseMessage = response;
    }

}
