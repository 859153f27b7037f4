package de.brametor.mailarchive.bennoimport.core.services;

import de.brametor.mailarchive.bennoimport.core.auth.RequestService;
import de.brametor.mailarchive.bennoimport.core.auth.RestAuthResponse;
import de.brametor.mailarchive.bennoimport.core.utils.BennoImportUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Service class for uploading mails to a REST endpoint.
 */
public class RestUploadMail implements IUploadMail {

    private static final Logger LOGGER = LogManager.getLogger(RestUploadMail.class);
    private final RequestService requestService;

    public RestUploadMail(RequestService requestService) {
        this.requestService = requestService;
    }

    /**
     * Uploads an email to the specified REST endpoint.
     *
     * @param mailInputStream input stream of the mail content
     * @param targetUrl       REST endpoint URL
     * @param mailHeader      HTTP headers for the request
     * @param mailChecksum    expected checksum of the mail
     * @throws IOException if the mail stream cannot be read or the upload fails
     */
    @Override
    public void uploadMail(InputStream mailInputStream, String targetUrl,
                           Map<String, String> mailHeader, String mailChecksum) throws IOException {
        LOGGER.debug("Uploading mail to {}", targetUrl);

        // The whole mail is read into memory to form the PUT body.
        RestAuthResponse contentResponse = requestService.putRequest(mailHeader, targetUrl,
            mailInputStream.readAllBytes());

        // The response is checked for logging only. A mismatch or a missing checksum does not
        // throw, so the upload completes either way.
        validateChecksum(targetUrl, mailChecksum, contentResponse.getContentResponse().getContentAsString());
    }

    /**
     * Only the first match in the response body is compared against the local checksum, ignoring
     * case.
     */
    private void validateChecksum(String targetUrl, String expectedChecksum, String contentResponse) {
        Matcher responseChecksum = BennoImportUtils.getChecksumFromResponse(contentResponse);
        if (responseChecksum.find()) {
            String actualChecksum = responseChecksum.group();
            if (!actualChecksum.equalsIgnoreCase(expectedChecksum)) {
                LOGGER.warn("Checksum mismatch for {}: remote={}, local={}", targetUrl, actualChecksum, expectedChecksum);
            } else {
                LOGGER.debug("Checksum validation successful for {}", targetUrl);
            }
        } else {
            LOGGER.warn("No valid checksum response from {}", targetUrl);
        }
    }
}
