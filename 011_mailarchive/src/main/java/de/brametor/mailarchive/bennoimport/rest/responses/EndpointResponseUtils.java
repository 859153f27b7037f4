/*
 * Writes the plain-text status line an upload client gets back, taking the status code and
 * checksum from an UploadResponse.
 */
package de.brametor.mailarchive.bennoimport.rest.responses;

import de.brametor.mailarchive.bennoimport.core.models.authorization.UploadResponse;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public class EndpointResponseUtils {

    private EndpointResponseUtils() {
        // Do nothing
    }

    public static void sendErrorResponse(HttpServletResponse response, UploadResponse uploadResponse) throws IOException {
        // The status is set before the body is written, because writing can commit the response,
        // after which status changes are ignored.
        response.setStatus(uploadResponse.getStatus());
        // An empty checksum gives "ERROR no checksum"; a checksum of abc gives "ERROR abc".
        String errorMessage = uploadResponse.getChecksum().isEmpty() ? ErrorResponseMessage.getMessageWithoutChecksum() : ErrorResponseMessage.getMessageWithChecksum(uploadResponse.getChecksum());
        response.getWriter().write(errorMessage);
    }

    public static void sendSuccessResponse(HttpServletResponse response, UploadResponse uploadResponse) throws IOException {
        response.setStatus(HttpServletResponse.SC_OK);
        response.getWriter().write(SuccessResponseMessage.getMessageWithChecksum(uploadResponse.getChecksum()));
    }

}
