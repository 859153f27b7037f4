/*
 * Handles PUT uploads of single mails to the archive endpoint. doPut rejects a body whose declared
 * length is zero with 400. Otherwise it hands the raw request stream to the mail handling service,
 * which returns an UploadResponse, and sendResponse picks the success or error writer by that
 * response's status. An IOException from the service becomes a 500 UploadResponse in
 * handleMailUpload, and any other exception is caught in doPut and also answered with 500.
 */
package de.brametor.mailarchive.bennoimport.rest.endpoints;

import de.brametor.mailarchive.bennoimport.core.models.authorization.UploadResponse;
import de.brametor.mailarchive.bennoimport.core.services.IMailHandling;
import de.brametor.mailarchive.bennoimport.rest.responses.EndpointResponseUtils;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ArchiveServlet extends HttpServlet {
    private static final Logger LOGGER = LogManager.getLogger(ArchiveServlet.class);
    private final IMailHandling mailHandlingService;

    public ArchiveServlet(IMailHandling mailHandlingService) {
        this.mailHandlingService = mailHandlingService;
    }

    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // getContentLength returns -1 when the length is unknown, as with a chunked upload, so
        // such a request is not rejected here and goes on to processing.
        if (request.getContentLength() == 0) {
            try {
                EndpointResponseUtils.sendErrorResponse(response,
                        createUploadResponse("Empty content not allowed", HttpServletResponse.SC_BAD_REQUEST));
            } catch (IOException e) {
                LOGGER.error("Failed to send error response for empty content", e);
            }
        } else {
            try {
                var uploadResponse = handleMailUpload(request.getInputStream());
                sendResponse(response, uploadResponse);
            } catch (Exception e) {
                try {
                    EndpointResponseUtils.sendErrorResponse(response,
                            createUploadResponse(e.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR));
                } catch (IOException ex) {
                    // If writing the error fails, it is only logged, so doPut returns without
                    // throwing.
                    LOGGER.error("Failed to send error response after processing failure", ex);
                }
            }
        }
    }

    private UploadResponse handleMailUpload(InputStream body) {
        try {
            LOGGER.debug("Processing archive mail");
            return mailHandlingService.processMail(body);
        } catch (IOException e) {
            LOGGER.error("Error when processing archive mail", e);
            return createUploadResponse(e.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    private void sendResponse(HttpServletResponse response, UploadResponse uploadResponse) throws IOException {
        // Only status exactly 200 counts as success; any other status, including other 2xx codes,
        // goes through the error writer.
        if (uploadResponse.getStatus() == HttpServletResponse.SC_OK) {
            LOGGER.debug("Mail processed successfully with checksum: {}", uploadResponse.getChecksum());
            EndpointResponseUtils.sendSuccessResponse(response, uploadResponse);
        } else {
            LOGGER.debug("Error processing archive mail with checksum: {}", uploadResponse.getChecksum());
            EndpointResponseUtils.sendErrorResponse(response, uploadResponse);
        }
    }

    private UploadResponse createUploadResponse(String message, int status) {
        return new UploadResponse(message, status);
    }
}
