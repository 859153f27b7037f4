/*
 * Uploads raw mail bytes through the request service and returns the response content as a string.
 */
package de.brametor.mailarchive.bennoimport.smtp.request;

import de.brametor.mailarchive.bennoimport.core.auth.IRequestService;
import de.brametor.mailarchive.bennoimport.core.auth.RestAuthResponse;
import de.brametor.mailarchive.bennoimport.smtp.exceptions.BennoImportSmtpException;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MailUploader implements IMailUploader {
    private static final Logger LOGGER = LogManager.getLogger(MailUploader.class);
    private final IRequestService requestService;

    public MailUploader(IRequestService requestService) {
        this.requestService = requestService;
    }

    @Override
    public String uploadMail(Map<String, String> headers, String url, byte[] mailBytes)
            throws IOException, BennoImportSmtpException {
        // Headers are not checked here; a null url or mailBytes fails fast with a
        // NullPointerException carrying the given message.
        Objects.requireNonNull(url, "URL cannot be null");
        Objects.requireNonNull(mailBytes, "MailImport bytes cannot be null");

        LOGGER.debug("Uploading mail to URL: {}", url);

        // The reply body is returned as is, and callers such as the listener inspect it for error
        // markers themselves.
        RestAuthResponse response = this.requestService.putRequest(headers, url, mailBytes);
        return response.getContentResponse().getContentAsString();
    }
}
