package de.brametor.mailarchive.bennoimport.rest.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.brametor.mailarchive.bennoimport.core.models.authorization.UploadResponse;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class for handling errors in HTTP responses.
 */
public class ErrorHandlingUtils {
    /**
     * Static helpers only; no instances.
     */
    private ErrorHandlingUtils() {
    }

    /**
     * One mapper is shared across all calls; Jackson's ObjectMapper may be reused across threads
     * once configured.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final Logger LOGGER = LogManager.getLogger(ErrorHandlingUtils.class);

    /**
     * Handles an error by logging the error message, setting the HTTP response status,
     * and writing the error response in JSON format.
     *
     * @param message  the error message to log and include in the response
     * @param status   the HTTP status code to set in the response
     * @param response the HttpServletResponse object to write the error response
     * @throws IOException if an I/O error occurs while writing the response
     */
    public static void handleError(String message, int status, HttpServletResponse response) throws IOException {
        LOGGER.error(message);
        UploadResponse uploadResponse = new UploadResponse(message, status);
        // The status must be set before writing the body, because a committed response ignores
        // later status changes.
        response.setStatus(uploadResponse.getStatus());
        // Writes the JSON body; no content type is set here.
        response.getWriter().write(mapper.writeValueAsString(uploadResponse));
    }
}
