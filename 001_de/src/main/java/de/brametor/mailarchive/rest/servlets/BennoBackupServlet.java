package de.brametor.mailarchive.rest.servlets;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.backup.service.BackupArchiveService;
import de.brametor.mailarchive.journal.ChecksumBoundary;
import de.brametor.mailarchive.journal.ChecksumStreamingIterator;
import de.brametor.mailarchive.journal.JournalChecksumService;
import de.brametor.mailarchive.journal.JournalProcessingException;
import de.brametor.mailarchive.rest.exception.ResourceNotFoundException;
import de.brametor.mailarchive.rest.exception.SizeLimitExceededException;
import de.brametor.mailarchive.rest.utils.SizeParser;
import de.brametor.mailarchive.rest.utils.ValidationUtils;
import de.syrivo.mailarchive.rest.tools.IpAddressExtractor;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * REST Backup API
 * 
 * <p>This servlet provides the REST API endpoint for backing up containers
 * with checksum-based range filtering. The implementation focuses on the REST
 * API layer while delegating the actual backup logic to shared services.
 * 
 * <p>Both GET and POST requests are handled the same way.</p>
 * 
 * <p><strong>Query Parameters:</strong></p>
 * <ul>
 *   <li>{@code archive=<containerName>} - Container to back up</li>
 *   <li>{@code startAt=<checksum>} - Start at specified checksum (inclusive)</li>
 *   <li>{@code startAfter=<checksum>} - Start after specified checksum (exclusive)</li>
 *   <li>{@code endAt=<checksum>} - End at specified checksum (inclusive)</li>
 *   <li>{@code endBefore=<checksum>} - End before specified checksum (exclusive)</li>
 *   <li>{@code header} - Include or omit the container header</li>
 *   <li>{@code maxSize=<value>} - Maximum archive size, parsed by {@link SizeParser};
 *       a value of 0 or less means unlimited</li>
 *   <li>{@code format} - Controls the date folder layout</li>
 *   <li>{@code archiveFormat} - Format of the produced archive</li>
 * </ul>
 *
 * @see BaseBackupServlet This class is based on the common (meta) backup functionality
 * @see BennoBackupByChecksumsServlet another implementation of the backup endpoint 
 */
public class BennoBackupServlet extends BaseBackupServlet {
    /**
     * Unlike the checksum-list servlet, this endpoint adds range boundaries and an optional size
     * limit.
     */
    private static final Logger LOGGER = LogManager.getLogger(BennoBackupServlet.class);
    private final JournalChecksumService journalService;
    
    /**
     * Creates a backup servlet bound to Benno services and IP extraction.
     *
     * @param benno service gateway for containers and archives
     * @param ipAddressExtractor helper to extract client IP for logging
     */
    public BennoBackupServlet(Benno benno, IpAddressExtractor ipAddressExtractor ) {
        super(benno, ipAddressExtractor);
        this.journalService = new JournalChecksumService();
    }

    /**
     * GET and POST share one code path, so all inputs come from request parameters rather than the
     * body.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        process(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)  {
       process(request, response);
    }
    
    /**
     * Processes the backup request, validates inputs, and streams the response.
     *
     * @param request  HTTP request
     * @param response HTTP response
     */
    private void process(HttpServletRequest request, HttpServletResponse response) {
        final BackupRequestParams params;

        try {
            // The params constructor already parses maxSize and normalizes the boundaries; any
            // IllegalArgumentException from that work is answered with 400.
            params = extractRequestParameters(request);
        } catch (IllegalArgumentException e) {
            LOGGER.warn("Invalid request parameters: {}", e.getMessage());
            writeError(response, HttpServletResponse.SC_BAD_REQUEST, "invalid_parameter", e.getMessage());
            return;
        }

        // Log request
        String ip = ipAddressExtractor.extractIpAddress(request);
        LOGGER.info("Backup request from {} for container: {}", ip, params.containerName);

        if (!validateRequestParameters(response, params)) {
            return;
        }

        // Validate container and get instance
        HttpSession session = request.getSession();
        // This prefix differs from the one used by the checksum-list servlet.
        IContainer container = getContainerOrSendError(response, session, params.containerName, "backupContainer_");
        if (container == null) {
            // Error response already sent
            return;
        }

        try {
            backupHandling(response, params, container);
        } catch (ResourceNotFoundException e) {
            LOGGER.info("No emails found for backup request in container {}: {}", params.containerName, e.getMessage());
            writeError(response, HttpServletResponse.SC_NOT_FOUND, "emails_not_found", e.getMessage());
        } catch (SizeLimitExceededException e) {
            LOGGER.warn("Size limit exceeded for backup request in container {}: {}", params.containerName, e.getMessage());
            writeError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "size_limit_exceeded", e.getMessage());
        }
    }

    /**
     * Streams the backup archive to the client, applying range and size constraints.
     *
     * @param response  HTTP response
     * @param params    backup request parameters
     * @param container container to backup
     */
    private void backupHandling( HttpServletResponse response, BackupRequestParams params, IContainer container) {
        // Stream backup directly to response
        try (ChecksumStreamingIterator checksumIterator = journalService.streamChecksumsFromContainer(
            container,
            params.startBoundary,
            params.endBoundary)) {

        // Check if there are any checksums in the specified range
            if (!checksumIterator.hasNext()) {
                throw new ResourceNotFoundException(String.format(Locale.ROOT,
                    "No emails found in container '%s' for the specified checksum range.", params.containerName));
            }

            // Set only after the range is known to contain at least one entry.
            setArchiveResponseHeaders(response, "backup", params.containerName, params.archiveFormat);

            withArchiveOutputStream(response, params.archiveFormat, writer -> {
                // A maxSizeBytes of zero or less is shown as unlimited, matching the rule for the
                // maxSize parameter.
                LOGGER.info("Backup stream starting for container {} (start: {}, end: {}, format: {}, archiveFormat: {}, maxSize: {} bytes)",
                    params.containerName, params.startBoundary, params.endBoundary, params.format, params.archiveFormat,
                    params.maxSizeBytes > 0 ? params.maxSizeBytes : "unlimited");
                
                // This overload applies maxSizeBytes and reports whether output was cut short.
                BackupArchiveService.StreamingResult result =
                    backupArchiveService.streamEntries(
                        container,
                        checksumIterator,
                        params.includeBennoHeader,
                        writer,
                        params.maxSizeBytes,
                        params.format
                    );

                // Check if first email exceeded maxSize limit
                if (result.successCount() == 0 && result.truncated()) {
                    throw new SizeLimitExceededException(String.format(Locale.ROOT,
                        "First email exceeds maxSize limit of %d bytes. No emails can be exported with this size constraint.",
                        params.maxSizeBytes));
                }

                LOGGER.info("Backup stream finished. Entries written: {}, total size: {} bytes, truncated: {}, last checksum: {} (total processed: {}, errors: {})",
                    result.successCount(), result.totalSize(), result.truncated(), result.lastChecksum(),
                    checksumIterator.getTotalProcessed(), checksumIterator.getErrors().size());
                
                // Journal errors are reported in the log only; the archive written so far is still
                // delivered.
                if (!checksumIterator.getErrors().isEmpty()) {
                    LOGGER.warn("Backup completed with {} errors for container {}",
                        checksumIterator.getErrors().size(), params.containerName);
                }
            });

        } catch (ResourceNotFoundException e) {
            // Propagate to generate 404 BEFORE headers are committed
            throw e;
        } catch (IOException e) {
            LOGGER.error("Backup streaming failed for container {}: {}", params.containerName, e.getMessage(), e);
            writeError( response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "streaming_error", "Backup streaming failed: " + e.getMessage());
        } catch (JournalProcessingException e) {
            // Logged and answered with a server error response.
            LOGGER.error("Error in journal processing for container {}, {}", params.containerName, e.getMessage(), e);
            writeError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "journal_error", "Journal processing failed: " + e.getMessage());
        }
    }

    /**
     * Extracts and normalizes request parameters from the query string.
     *
     * @param request HTTP request
     * @return parsed backup parameters
     * @throws IllegalArgumentException if parameters are invalid
     */
    private BackupRequestParams extractRequestParameters(HttpServletRequest request) {
        String rawStartAt = request.getParameter("startAt");
        String rawStartAfter = request.getParameter("startAfter");
        String rawEndAt = request.getParameter("endAt");
        String rawEndBefore = request.getParameter("endBefore");
        String maxSizeParam = request.getParameter("maxSize");
        String formatParam = request.getParameter("format");
        String archiveFormatParam = request.getParameter("archiveFormat");
        
        return new BackupRequestParams(
                request.getParameter("archive"),
                request.getParameter("header"),
                formatParam,
                archiveFormatParam,
                rawStartAt,
                rawStartAfter,
                rawEndAt,
                rawEndBefore,
                maxSizeParam
        );
    }

    /**
     * Validates request parameters and sends an error response if invalid.
     *
     * @param response HTTP response
     * @param params   parsed backup parameters
     * @return true if valid, false if an error response was sent
     */
    private boolean validateRequestParameters(HttpServletResponse response, BackupRequestParams params) {
        // Validate container name
        if (!validateContainerParameter(response, params.containerName)) {
            return false;
        }
        
        // Validate that only one start parameter is specified
        if (params.rawStartAt != null && params.rawStartAfter != null) {
            writeError(response, HttpServletResponse.SC_BAD_REQUEST, "invalid_parameters",
                      "Cannot specify both 'startAt' and 'startAfter'. Use only one start boundary parameter.");
            return false;
        }
        
        // Validate that only one end parameter is specified
        if (params.rawEndAt != null && params.rawEndBefore != null) {
            writeError(response, HttpServletResponse.SC_BAD_REQUEST, "invalid_parameters",
                      "Cannot specify both 'endAt' and 'endBefore'. Use only one end boundary parameter.");
            return false;
        }
        
        // Validate checksum formats if provided
        String rawStart = params.rawStartAt != null ? params.rawStartAt : params.rawStartAfter;
        if (!ValidationUtils.isValidChecksum(rawStart)) {
            writeError(response, HttpServletResponse.SC_BAD_REQUEST, "invalid_checksum",
                      String.format("Invalid start checksum format: %s", displayValue(rawStart)));
            return false;
        }
        
        String rawEnd = params.rawEndAt != null ? params.rawEndAt : params.rawEndBefore;
        if (!ValidationUtils.isValidChecksum(rawEnd)) {
            writeError(response, HttpServletResponse.SC_BAD_REQUEST, "invalid_checksum",
                      String.format("Invalid end checksum format: %s", displayValue(rawEnd)));
            return false;
        }
        
        return true;
    }
    
    /**
     * Holder for parsed request parameters.
     */
    private static class BackupRequestParams extends BackupParams {
        final ChecksumBoundary startBoundary;
        final ChecksumBoundary endBoundary;
        final String rawStartAt;
        final String rawStartAfter;
        final String rawEndAt;
        final String rawEndBefore;
        final long maxSizeBytes;
        
        BackupRequestParams(String containerName, String headerParam, String formatParam,
                String archiveFormatParam, String rawStartAt, String rawStartAfter, String rawEndAt,
                String rawEndBefore, String maxSize) {
            super(containerName, headerParam, formatParam, archiveFormatParam);
            this.rawStartAt = rawStartAt;
            this.rawStartAfter = rawStartAfter;
            this.rawEndAt = rawEndAt;
            this.rawEndBefore = rawEndBefore;
            this.maxSizeBytes = SizeParser.parseToBytes(maxSize);
            
            // Normalize boundaries
            if (rawStartAt != null && !rawStartAt.isBlank()) {
                String normalized = ValidationUtils.normalizeChecksumBoundary(rawStartAt);
                // at is inclusive; a null result from normalization also leaves the start open.
                this.startBoundary = normalized != null ? ChecksumBoundary.at(normalized) : null;
            } else if (rawStartAfter != null && !rawStartAfter.isBlank()) {
                String normalized = ValidationUtils.normalizeChecksumBoundary(rawStartAfter);
                // exclusive is used for startAfter, so the named checksum itself is skipped.
                this.startBoundary = normalized != null ? ChecksumBoundary.exclusive(normalized) : null;
            } else {
                this.startBoundary = null;
            }
            
            if (rawEndAt != null && !rawEndAt.isBlank()) {
                String normalized = ValidationUtils.normalizeChecksumBoundary(rawEndAt);
                // at makes the end inclusive of the named checksum.
                this.endBoundary = normalized != null ? ChecksumBoundary.at(normalized) : null;
            } else if (rawEndBefore != null && !rawEndBefore.isBlank()) {
                String normalized = ValidationUtils.normalizeChecksumBoundary(rawEndBefore);
                // exclusive is used for endBefore, so the range stops just before the named
                // checksum.
                this.endBoundary = normalized != null ? ChecksumBoundary.exclusive(normalized) : null;
            } else {
                this.endBoundary = null;
            }
        }
    }

    private static String displayValue(String value) {
        return value == null ? "<null>" : value;
    }

}
