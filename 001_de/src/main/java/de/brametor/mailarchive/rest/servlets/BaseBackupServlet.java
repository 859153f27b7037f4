package de.brametor.mailarchive.rest.servlets;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.backup.service.ArchiveFormat;
import de.brametor.mailarchive.backup.service.BackupArchiveService;
import de.brametor.mailarchive.backup.service.BackupArchiveStreamWriter;
import de.brametor.mailarchive.backup.service.BackupFormat;
import de.brametor.mailarchive.journal.JournalProcessingException;
import de.brametor.mailarchive.rest.utils.BennoHttpSessionUtils;
import de.syrivo.mailarchive.rest.tools.IpAddressExtractor;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Abstract base class for backup-related HTTP servlets.
 * 
 * Provides common functionality for backup operations including:
 * - Stream-based archive writing
 * - Error response handling
 * - Container access and validation
 * - Response header setup
 * - Common parameter parsing
 */
public abstract class BaseBackupServlet extends HttpServlet {

    private static final Logger LOGGER = LogManager.getLogger(BaseBackupServlet.class);

    protected final Benno benno;
    protected final IpAddressExtractor ipAddressExtractor;
    protected final BackupArchiveService backupArchiveService;

    /**
     * Container for backup request parameters.
     */
    protected static class BackupParams {
        final String containerName;
        final boolean includeBennoHeader;
        final BackupFormat format;
        final ArchiveFormat archiveFormat;

        protected BackupParams(String containerName, String headerParam, String formatParam, String archiveFormatParam) {
            this.containerName = containerName;
            // A missing parameter means include; any other value than true or 1 means exclude.
            this.includeBennoHeader = parseIncludeHeader(headerParam);
            this.format = BackupFormat.fromParam(formatParam);
            this.archiveFormat = ArchiveFormat.fromParam(archiveFormatParam);
        }
    }

    /**
     * Protected constructor for subclasses.
     * 
     * @param benno Main Benno application instance
     * @param ipAddressExtractor IP address extraction utility
     */
    protected BaseBackupServlet(Benno benno, IpAddressExtractor ipAddressExtractor) {
        this.benno = benno;
        this.ipAddressExtractor = ipAddressExtractor;
        this.backupArchiveService = new BackupArchiveService();
    }

    /**
     * Parses the "includeHeader" query parameter.
     * Returns true if the value is missing, "true" (case-insensitive) or "1".
     *
     * @param headerParam the raw parameter value
     * @return true if header should be included
     */
    protected static boolean parseIncludeHeader(String headerParam) {
        if (headerParam == null) {
            return true; // default: include header
        }
        // Anything else, such as "yes", "0" or an empty value, turns the header off.
        return "true".equalsIgnoreCase(headerParam) || "1".equals(headerParam);
    }

    /**
     * Writes an error response as JSON to the HTTP response.
     * If the response is already committed (e.g., during streaming), logs a warning
     * instead of throwing an exception.
     *
     * @param response the HTTP response to write to
     * @param status HTTP status code (e.g., 400, 404, 500)
     * @param error error type identifier
     * @param message human-readable error message
     */
    protected void writeError(HttpServletResponse response, int status, String error, String message) {
        try {
            // reset() drops headers set earlier, such as an archive Content-Disposition, so they
            // are not sent with the JSON. Once the response is committed it throws
            // IllegalStateException, which is caught below.
            response.reset();
            response.setStatus(status);
            response.setContentType("application/json; charset=UTF-8");
            // A null error or message shows up as the text null inside the quotes.
            response.getWriter().write(String.format(Locale.ROOT,
                    "{\"error\":\"%s\",\"message\":\"%s\"}", escapeJson(error), escapeJson(message)));
        } catch (IllegalStateException e) {
            // Response already committed (e.g., during streaming)
            LOGGER.warn("Cannot write error response - response already committed: {}", e.getMessage());
        } catch (IOException e) {
            LOGGER.warn("Failed to write error response: {}", e.getMessage());
        }
    }

    /**
     * Escapes backslashes and quotes for use inside a JSON string.
     */
    private static String escapeJson(String value) {
        // Null passes through, so String.format prints it as null.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, otherwise the backslash added for a
        // quote would be doubled again. For example, say "hi" becomes say \"hi\".
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Sets up HTTP response headers for archive file downloads.
     * 
     * @param response HTTP response to configure
     * @param filePrefix prefix for the generated filename
     * @param containerName container identifier for filename
     * @param archiveFormat archive format for content-type and file extension
     */
    protected void setArchiveResponseHeaders(HttpServletResponse response, String filePrefix, 
            String containerName, ArchiveFormat archiveFormat) {
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType(archiveFormat.contentType());

        // A new formatter is made on every call because SimpleDateFormat is not thread-safe and
        // one servlet serves concurrent requests. The time is in the server's default zone.
        String timestamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
        // Prefix, container and timestamp are joined with hyphens, then the extension is appended
        // with no separator.
        String fileName = String.format("%s-%s-%s%s",
                filePrefix, containerName, timestamp, archiveFormat.fileExtension());
        response.setHeader("Content-Disposition", "attachment; filename=\"" + quoteFileName(fileName) + "\"");
    }

    /**
     * Prepares a filename for use inside a quoted header parameter.
     */
    private static String quoteFileName(String fileName) {
        // Control characters, CR and LF among them, become underscores so the name cannot split
        // the header line. Backslashes are escaped before quotes, as in escapeJson.
        return fileName.replaceAll("\\p{Cntrl}", "_")
                .replace("\\", "\\\\")
                .replace("\"", "\\\"");
    }

    /**
     * Creates a streaming archive writer on the response output and executes the given operation.
     * The writer is closed only if the handler completes successfully.
     *
     * @param response HTTP response providing the output stream
     * @param archiveFormat the archive format used to create the writer
     * @param handler function that performs the actual archive writing
     * @throws IOException if streaming fails
     * @throws JournalProcessingException if journal processing fails
     */
    protected void withArchiveOutputStream(HttpServletResponse response, ArchiveFormat archiveFormat,
                                           ArchiveStreamHandler handler) throws IOException, JournalProcessingException {
        // After getWriter() has been used on this response, this call throws
        // IllegalStateException.
        ServletOutputStream servletOut = response.getOutputStream();
        BufferedOutputStream buffered = new BufferedOutputStream(servletOut);

        BackupArchiveStreamWriter writer = archiveFormat.createWriter(buffered);
        // On failure close is skipped, so the partial output is never finished. The exception
        // still reaches the caller.
        boolean success = false;
        try {
            handler.handle(writer);
            success = true;
        } finally {
            if (success) {
                // Nothing else here flushes the buffer that wraps the servlet stream.
                writer.close();
            }
        }
    }

    /**
     * Functional interface for archive handlers.
     * Allows exception propagation from stream writer operations.
     */
    @FunctionalInterface
    protected interface ArchiveStreamHandler {
        void handle(BackupArchiveStreamWriter writer) throws IOException, JournalProcessingException;
    }

    /**
     * Retrieves a container from session or sends a 404 error response.
     * 
     * @param response HTTP response for error handling
     * @param session HTTP session
     * @param containerName name/identifier of the container to retrieve
     * @param cacheKeyPrefix session key prefix under which the container is cached
     * @return IContainer instance or null if container not found (error already sent)
     */
    protected IContainer getContainerOrSendError(HttpServletResponse response, HttpSession session,
                                               String containerName, String cacheKeyPrefix) {
        try {
            return BennoHttpSessionUtils.getContainer(session, containerName, benno, cacheKeyPrefix);
        } catch (ContainerNotFoundException e) {
            LOGGER.warn("Container not found: {}", containerName);
            // writeError resets the response, so this only reaches the client before streaming has
            // started. Callers must stop when null is returned.
            writeError(response, HttpServletResponse.SC_NOT_FOUND, "container_not_found",
                    "Container '" + containerName + "' not found");
            return null;
        }
    }

    /**
     * Validates required container parameter.
     * 
     * @param response HTTP response for error reporting
     * @param containerName parameter value to validate
     * @return true if valid, false if error response already sent
     */
    protected boolean validateContainerParameter(HttpServletResponse response, String containerName) {
        // Whitespace-only names count as missing, but callers go on to use the untrimmed value.
        if (containerName == null || containerName.trim().isEmpty()) {
            writeError(response, HttpServletResponse.SC_BAD_REQUEST, "missing_parameter",
                    "Container parameter is required");
            return false;
        }
        return true;
    }
}
