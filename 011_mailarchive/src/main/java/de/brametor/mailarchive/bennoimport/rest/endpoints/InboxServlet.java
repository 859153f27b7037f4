/*
 * Handles PUT uploads of mails to the inbox endpoint, using data that must already be on the
 * request as attributes. doPut rejects a declared length of zero with 400. Otherwise
 * handleMailUpload reads the authorization result and the request headers from those attributes,
 * getMailStream swaps the body for the journal service's stream when the mail type is MSJOURNAL,
 * and processMail passes stream, authorization, headers and host names to the mail handling
 * service. sendResponse treats only status 200 as success. Any exception on the way, including a
 * missing attribute, ends in a 500 response.
 */
package de.brametor.mailarchive.bennoimport.rest.endpoints;

import de.brametor.mailarchive.bennoimport.core.models.authorization.AuthorizationResponse;
import de.brametor.mailarchive.bennoimport.core.models.authorization.UploadResponse;
import de.brametor.mailarchive.bennoimport.core.services.IMailHandling;
import de.brametor.mailarchive.bennoimport.core.services.msjournal.IJournalMailHandlingService;
import de.brametor.mailarchive.bennoimport.core.storageurl.StorageUrlMailType;
import de.brametor.mailarchive.bennoimport.rest.responses.EndpointResponseUtils;
import de.brametor.mailarchive.bennoimport.rest.utils.RequestAttributes;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InboxServlet extends HttpServlet {
    private static final Logger LOGGER = LogManager.getLogger(InboxServlet.class);

    private final IMailHandling mailHandlingService;
    private final IJournalMailHandlingService journalMailHandlingService;
    /**
     * Passed unchanged to every processMail call; the servlet itself neither reads nor alters it.
     */
    private final List<String> hostnames;

    public InboxServlet(IMailHandling mailHandlingService, IJournalMailHandlingService journalMailHandlingService, List<String> hostnames) {
        this.mailHandlingService = mailHandlingService;
        this.journalMailHandlingService = journalMailHandlingService;
        this.hostnames = hostnames;
    }

    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response) {
        // A length of -1, meaning unknown as with chunked uploads, is not zero, so such requests
        // are processed.
        if (request.getContentLength() == 0) {
            try {
                EndpointResponseUtils.sendErrorResponse(response,
                        createUploadResponse("Empty content not allowed", HttpServletResponse.SC_BAD_REQUEST));
            } catch (IOException e) {
                LOGGER.error("Failed to send error response for empty content", e);
            }
        } else {
            try {
                var uploadResponse = handleMailUpload(request);
                sendResponse(response, uploadResponse);
            } catch (Exception e) {
                // Exceptions reaching here include the IllegalStateException from a missing or
                // wrong-typed attribute and IOExceptions from reading or converting the body; they
                // are logged before the 500 reply.
                LOGGER.error("Error when processing mail", e);
                try {
                    EndpointResponseUtils.sendErrorResponse(response,
                            createUploadResponse(e.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR));
                } catch (IOException ex) {
                    LOGGER.error("Failed to send error response after processing failure", ex);
                }
            }
        }
    }

    private UploadResponse handleMailUpload(HttpServletRequest request) throws IOException {

        var authorizationResponse = getAttributeFromRequest(request, RequestAttributes.AUTHORIZATION.getValue(), AuthorizationResponse.class);
        // Only the Map type is checked, not its keys and values, and the raw Map is then handed to
        // processMail as Map<String, String>.
        var requestHeaders = getAttributeFromRequest(request, RequestAttributes.HEADERS.getValue(), Map.class);

        LOGGER.debug("Authorization response from StorageUrl endpoint is: {}", authorizationResponse);

        var mailInputStream = getMailStream(authorizationResponse, request);
        return processMail(authorizationResponse, requestHeaders, mailInputStream);
    }

    private InputStream getMailStream(AuthorizationResponse authorizationResponse, HttpServletRequest httpRequest) throws IOException {
        InputStream mailStream = httpRequest.getInputStream();
        // The constant sits on the left of equals, so a null mail type simply keeps the raw
        // request stream.
        if (StorageUrlMailType.MSJOURNAL.getValue().equals(authorizationResponse.getData().getMailType())) {
            // The request stream is replaced by the one getMailFromJournalMail returns; an
            // IOException from it propagates to doPut and becomes a 500.
            mailStream =  journalMailHandlingService.getMailFromJournalMail(mailStream);
        }
        return mailStream;
    }

    private UploadResponse processMail(
            AuthorizationResponse authorizationResponse,
            Map<String, String> headers,
            InputStream mailStream) {
        try {
            return mailHandlingService.processMail(mailStream, authorizationResponse, headers, hostnames);
        } catch (IOException e) {
            LOGGER.error("Error when processing mail", e);
            return createUploadResponse(e.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    private void sendResponse(HttpServletResponse response, UploadResponse uploadResponse) throws IOException {
        if (uploadResponse.getStatus() == HttpServletResponse.SC_OK) {
            LOGGER.debug("Mail processed successfully with checksum: {}", uploadResponse.getChecksum());
            EndpointResponseUtils.sendSuccessResponse(response, uploadResponse);
        } else {
            LOGGER.debug("Error processing archive mail with checksum: {}", uploadResponse.getChecksum());
            EndpointResponseUtils.sendErrorResponse(response, uploadResponse);
        }
    }

    private <T> T getAttributeFromRequest(HttpServletRequest request, String attributeName, Class<T> attributeClass) {
        Object attribute = request.getAttribute(attributeName);
        // isInstance is false for null, so an absent attribute fails the same way as one of the
        // wrong type.
        if (attributeClass.isInstance(attribute)) {
            return attributeClass.cast(attribute);
        } else {
            LOGGER.error("Attribute {} is not of type {}", attributeName, attributeClass.getName());
            throw new IllegalStateException("Attribute " + attributeName + " is not of type " + attributeClass.getName());
        }
    }

    private UploadResponse createUploadResponse(String message, int status) {
        return new UploadResponse(message, status);
    }
}
