package de.brametor.mailarchive.rest.servlets;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.backup.ChecksumListIterator;
import de.brametor.mailarchive.journal.ChecksumBoundary;
import de.brametor.mailarchive.journal.ChecksumEntry;
import de.brametor.mailarchive.journal.ChecksumStreamingIterator;
import de.brametor.mailarchive.journal.JournalChecksumService;
import de.brametor.mailarchive.journal.JournalProcessingException;
import de.brametor.mailarchive.rest.exception.ResourceNotFoundException;
import de.syrivo.mailarchive.rest.tools.IpAddressExtractor;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * REST Backup by Checksums API
 * 
 * <p>This servlet provides the REST API endpoint for backing up specific emails
 * identified by their checksums from a container. The implementation focuses on
 * the REST API layer while delegating the actual backup logic to shared services.
 * 
 * <p><strong>Request Body:</strong></p>
 * <p>The checksum list is read either from the multipart field {@code checksums}
 * or, for other content types, directly from the request body.</p>
 * 
 * <p><strong>Query Parameters:</strong></p>
 * <ul>
 *   <li>{@code archive=<containerName>} - Container to back up</li>
 *   <li>{@code header} - Include or omit the container header</li>
 *   <li>{@code format} - Controls the date folder layout</li>
 *   <li>{@code archiveFormat} - Format of the produced archive</li>
 * </ul>
 *
 * @see BaseBackupServlet This class is based on the common (meta) backup functionality
 * @see BennoBackupServlet another implementation of the backup endpoint 
 */
public class BennoBackupByChecksumsServlet extends BaseBackupServlet {
    /**
     * Each of these constants is used by this servlet alone; the multipart one is matched as a
     * lowercase prefix so that a header such as "multipart/form-data; boundary=..." still
     * qualifies.
     */
    private static final Logger LOGGER = LogManager.getLogger(BennoBackupByChecksumsServlet.class);
    private static final String CONTENT_TYPE_MULTIPART = "multipart/form-data";
    private static final String MULTIPART_FIELD_NAME = "checksums";

    private final JournalChecksumService journalService;

    public BennoBackupByChecksumsServlet(Benno benno, IpAddressExtractor ipAddressExtractor ) {
        super(benno, ipAddressExtractor);
        this.journalService = new JournalChecksumService();
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        process(request, response);
    }

    /**
     * Order matters: parameters are parsed first so a malformed query becomes a 400, then the
     * container name is checked, then the container is resolved, and only then is any body read. A
     * ResourceNotFoundException raised during the backup becomes a 404 only because it is thrown
     * before any archive header is set.
     */
    private void process(HttpServletRequest request, HttpServletResponse response) {
        final BackupByChecksumsParams params;

        try{
            params = extractRequestParameters(request);
        }catch(IllegalArgumentException e){
            LOGGER.warn("Invalid request parameters: {}", e.getMessage());
            writeError(response, HttpServletResponse.SC_BAD_REQUEST, "invalid_parameter", e.getMessage());
            return;
        }
        
        // Log request
        String ip = ipAddressExtractor.extractIpAddress(request);
        LOGGER.info("Backup by checksums request from {} for container: {}", ip, params.containerName);
        if (!validateRequestParameters(response, params)) {
            return;
        }

        // Validate container and get instance
        HttpSession session = request.getSession();
        // This key prefix differs from the one the plain backup servlet passes, so the two
        // endpoints do not share the value stored under it.
        IContainer container = getContainerOrSendError(response, session, params.containerName, "backupByChecksumsContainer_");
        if (container == null) {
            // Error response already sent
            return;
        }

        try {
            processBackup(request, response, params, container);
        } catch (ResourceNotFoundException e) {
            LOGGER.info("No emails found for backup-by-checksums request in container {}: {}", params.containerName, e.getMessage());
            writeError(response, HttpServletResponse.SC_NOT_FOUND, "emails_not_found", e.getMessage());
        }
    }

    /**
     * Processes the backup operation for the given checksum list (multipart upload or plain body).
     *
     * @param request   the HTTP servlet request
     * @param response  the HTTP servlet response
     * @param params    extracted backup parameters
     * @param container the resolved container instance
     */
    private void processBackup(HttpServletRequest request, HttpServletResponse response,
                               BackupByChecksumsParams params, IContainer container) {
        // Kept outside the try so the finally block can close whichever stream was actually
        // obtained; it stays null when the multipart field is missing.
        InputStream checksumInput = null;
        
        try {
            String contentType = request.getContentType();
            // A missing content type falls through to the raw body. Locale.ROOT keeps lowercasing
            // independent of the server's default locale.
            if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith(CONTENT_TYPE_MULTIPART)) {
                checksumInput = getMultipartInputStream(request);
                if (checksumInput == null) {
                    // A multipart request without the expected field is a client error, answered
                    // with 400 before anything is streamed.
                    writeError(response, HttpServletResponse.SC_BAD_REQUEST, "missing_file",
                            "No file uploaded in multipart request. Expected field name: '" + MULTIPART_FIELD_NAME + "'");
                    return;
                }
            } else {
                checksumInput = request.getInputStream();
            }
            
            streamBackupFromChecksums(response, params, container, checksumInput);
        } catch (IOException e) {
            LOGGER.error("Failed to read checksum input for container {}: {}", params.containerName, e.getMessage(), e);
            writeError(response, HttpServletResponse.SC_BAD_REQUEST, "read_error",
                    "Failed to read checksum input: " + e.getMessage());
        } catch (ServletException e) {
            LOGGER.error("Multipart processing failed for container {}: {}", params.containerName, e.getMessage(), e);
            writeError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "multipart_error", 
                      "Failed to process multipart request: " + e.getMessage());
        } catch (JournalProcessingException e) {
            LOGGER.error("Unexpected journal processing error for container {}: {}", params.containerName, e.getMessage(), e);
            writeError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "journal_error",
                    "Journal processing failed: " + e.getMessage());
        } finally {
            // Close failures are swallowed so they cannot replace the outcome already reported to
            // the client.
            if (checksumInput != null) {
                try {
                    checksumInput.close();
                } catch (IOException e) {
                    // Ignore close errors
                }
            }
        }
    }

    /**
     * Extracts the file input stream from a multipart request.
     *
     * @param request the HTTP servlet request
     * @return the input stream for the checksum file, or null if not found
     * @throws IOException      if reading fails
     * @throws ServletException if multipart parsing is unsupported or fails
     */
    private InputStream getMultipartInputStream(HttpServletRequest request) throws IOException, ServletException {
        Part filePart = request.getPart(MULTIPART_FIELD_NAME);
        if (filePart == null) {
            LOGGER.warn("Multipart request missing expected field: {}", MULTIPART_FIELD_NAME);
            return null;
        }
        
        // The size is only logged; no upper limit is enforced here.
        long fileSize = filePart.getSize();
        LOGGER.info("Processing multipart file upload: {} bytes", fileSize);
        
        return filePart.getInputStream();
    }

    /**
     * Streams a backup for the provided checksum list and writes the archive response.
     *
     * @param response             the HTTP servlet response
     * @param params               extracted backup parameters
     * @param container            the resolved container instance
     * @param checksumInputStream  input stream containing the checksum list
     * @throws JournalProcessingException if journal processing fails unexpectedly
     */
    private void streamBackupFromChecksums(HttpServletResponse response, BackupByChecksumsParams params,
                                           IContainer container, InputStream checksumInputStream)
            throws JournalProcessingException {
        final ChecksumSelection selection;
        try {
            // The whole list is read into memory before the journal is opened. A parse failure is
            // logged and answered with an error response here.
            selection = parseRequestedChecksums(checksumInputStream);
        } catch (IOException parseError) {
            LOGGER.error("Failed to parse checksum list for container {}: {}", params.containerName,
                    parseError.getMessage(), parseError);
            writeError(response, HttpServletResponse.SC_BAD_REQUEST, "invalid_checksum_list",
                    "Failed to read checksum list: " + parseError.getMessage());
            return;
        }

        LOGGER.info(
                "Starting backup by checksums for container {} (requested: {}, valid lines: {}, invalid lines: {}, comments: {}, empty: {})",
                params.containerName,
                selection.getRequestedCount(),
                selection.getValidLines(),
                selection.getInvalidLines(),
                selection.getCommentLines(),
                selection.getEmptyLines());

        // Zero means no valid checksum line: an empty body, or only comments, blanks or invalid
        // lines. The 404 is thrown before the journal is opened and before any header is set.
        if (selection.getRequestedCount() == 0) {
            throw new ResourceNotFoundException(String.format(Locale.ROOT,
                    "No emails found in container '%s' because no valid checksums were provided.",
                    params.containerName));
        }

        // Null on both sides is what the range servlet passes when no boundary parameter is given,
        // so the full journal is scanned and filtered here.
        try (ChecksumStreamingIterator journalIterator = journalService.streamChecksumsFromContainer(
                container,
                (ChecksumBoundary) null,
                (ChecksumBoundary) null)) {

            // The constructor already looks ahead to the first match, so this hasNext check can
            // still raise a 404 before the headers below are set. That first match is already
            // counted in the selection.
            FilteringJournalIterator filteredIterator = new FilteringJournalIterator(journalIterator, selection);
            if (!filteredIterator.hasNext()) {
                throw new ResourceNotFoundException(String.format(Locale.ROOT,
                        "No emails found in container '%s' matching the provided checksums.",
                        params.containerName));
            }

            // Set only after at least one matching entry is known to exist; from here on, an error
            // can no longer become a clean 404.
            setArchiveResponseHeaders(response, "backup-checksums", params.containerName, params.archiveFormat);
            withArchiveOutputStream(response, params.archiveFormat, writer -> {
                // This overload takes no size limit, so every matching entry is streamed.
                int successCount = backupArchiveService.streamEntries(
                        container,
                        filteredIterator,
                        params.includeBennoHeader,
                        writer,
                        params.format);
                
                // matched counts entries handed out by the filter, which can exceed successCount
                // when individual writes fail.
                long matched = selection.getMatchedCount();
                // Duplicates count separately. If the list names A twice and the journal holds A
                // once, requested is 2, matched is 1 and missing is 1.
                long missing = selection.getRemainingCount();
                LOGGER.info("Backup by checksums finished for container {}. Entries written: {}, Matched checksums: {}, Missing in journal: {}, Invalid lines: {}, Total lines: {}",
                        params.containerName,
                        successCount,
                        matched,
                        missing,
                        selection.getInvalidLines(),
                        selection.getTotalLines());

                if (missing > 0) {
                    LOGGER.warn("Backup completed with {} requested checksums not found in journal for container {}",
                            missing,
                            params.containerName);
                }
                
                if (selection.getInvalidLines() > 0) {
                    LOGGER.warn("Checksum list contained {} invalid lines for container {}",
                            selection.getInvalidLines(),
                            params.containerName);
                }
                
                LOGGER.debug("Checksum list statistics: {}", selection.getStatisticsSummary());
            });
        } catch (IOException e) {
            LOGGER.error("Backup streaming failed for container {}: {}", params.containerName, e.getMessage(), e);
            writeError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "streaming_error",
                    "Backup streaming failed: " + e.getMessage());
        }
    }

    /**
     * Extracts and normalizes request parameters for this backup endpoint.
     *
     * @param request the HTTP servlet request
     * @return parsed backup parameters
     * @throws IllegalArgumentException if parameters are invalid
     */
    private BackupByChecksumsParams extractRequestParameters(HttpServletRequest request) {
        return new BackupByChecksumsParams(
                request.getParameter("archive"),
                request.getParameter("header"),
                request.getParameter("format"),
                request.getParameter("archiveFormat"));
    }

    /**
     * Parses the checksum list and validates lines against the expected format.
     *
     * @param checksumInputStream input stream containing the checksum list
     * @return parsed selection information
     * @throws IOException if reading fails
     */
    private ChecksumSelection parseRequestedChecksums(InputStream checksumInputStream) throws IOException {
        ChecksumSelection selection = new ChecksumSelection();
        try (ChecksumListIterator checksumIterator = new ChecksumListIterator(checksumInputStream)) {
            while (checksumIterator.hasNext()) {
                ChecksumEntry entry = checksumIterator.next();
                selection.add(entry);
            }
            selection.captureStats(checksumIterator);
        }
        return selection;
    }

    /**
     * Validates container name and returns an error if invalid.
     *
     * @param response the HTTP servlet response
     * @param params   parsed backup parameters
     * @return true if the parameters are valid, false otherwise
     */
    private boolean validateRequestParameters(HttpServletResponse response, BackupByChecksumsParams params) {
        // Validate container name
        return validateContainerParameter(response, params.containerName);
    }


    /**
     * Holder for parsed request parameters.
     */
    private static class BackupByChecksumsParams extends BackupParams {

        BackupByChecksumsParams(String containerName, String headerParam, String formatParam,
                String archiveFormatParam) {
            super(containerName, headerParam, formatParam, archiveFormatParam);
        }
    }

    /**
     * Tracks requested checksums and how many times each must be matched.
     */
    private static class ChecksumSelection {
        /**
         * Maps each checksum to how many more journal entries it may still match. A checksum
         * listed n times can select up to n journal entries; insertion order follows the list.
         */
        private final Map<String, Integer> remainingCounts = new LinkedHashMap<>();
        private long requestedCount;
        private long matchedCount;
        private long totalLines;
        private long validLines;
        private long invalidLines;
        private long commentLines;
        private long emptyLines;
        /**
         * The zero summary stays in place if captureStats is never called.
         */
        private String statisticsSummary = "Total lines: 0, Valid: 0, Invalid: 0, Comments: 0, Empty: 0";

        /**
         * Registers a checksum entry.
         *
         * @param entry checksum entry to add
         */
        void add(ChecksumEntry entry) {
            // A repeated checksum raises its count instead of adding a new key.
            remainingCounts.merge(entry.checksum(), 1, Integer::sum);
            requestedCount++;
        }

        /**
         * Captures parsing statistics from the streaming iterator.
         *
         * @param iterator iterator that parsed the checksum list
         */
        void captureStats(ChecksumListIterator iterator) {
            this.totalLines = iterator.getTotalLines();
            this.validLines = iterator.getValidLines();
            this.invalidLines = iterator.getInvalidLines();
            this.commentLines = iterator.getCommentLines();
            this.emptyLines = iterator.getEmptyLines();
            this.statisticsSummary = iterator.getStatisticsSummary();
        }

        /**
         * Records a matched checksum and reduces remaining counts.
         *
         * @param entry checksum entry from the journal
         * @return true if this checksum is requested (and still needs matching)
         */
        boolean markMatched(ChecksumEntry entry) {
            Integer remaining = remainingCounts.get(entry.checksum());
            // Counts that reach zero are removed below, so a stored zero does not arise from this
            // class; the check only covers it.
            if (remaining == null || remaining == 0) {
                return false;
            }
            matchedCount++;
            // Removing the key keeps the map shrinking as checksums are satisfied.
            if (remaining == 1) {
                remainingCounts.remove(entry.checksum());
            } else {
                remainingCounts.put(entry.checksum(), remaining - 1);
            }
            return true;
        }

        /**
         * Returns how many requested checksums remain unmatched.
         *
         * @return remaining unmatched checksum count
         */
        long getRemainingCount() {
            // Example: 5 lines requested and 3 matched leaves 2 missing in the journal.
            return requestedCount - matchedCount;
        }

        /**
         * @return number of requested checksums
         */
        long getRequestedCount() {
            return requestedCount;
        }

        /**
         * @return number of matched checksum entries
         */
        long getMatchedCount() {
            return matchedCount;
        }
        
        /**
         * @return total number of lines in the checksum list
         */
        long getTotalLines() {
            return totalLines;
        }
        
        /**
         * @return number of valid checksum lines
         */
        long getValidLines() {
            return validLines;
        }
        
        /**
         * @return number of invalid lines (wrong format)
         */
        long getInvalidLines() {
            return invalidLines;
        }
        
        /**
         * @return number of comment lines
         */
        long getCommentLines() {
            return commentLines;
        }
        
        /**
         * @return number of empty lines
         */
        long getEmptyLines() {
            return emptyLines;
        }
        
        /**
         * @return formatted statistics summary string
         */
        String getStatisticsSummary() {
            return statisticsSummary;
        }

        /**
         * @return true if all requested checksums have been matched
         */
        boolean allMatched() {
            // Lets the filter stop reading the journal as soon as every requested count is used
            // up.
            return matchedCount >= requestedCount;
        }
    }

    /**
     * Journal iterator that filters entries based on requested checksum list.
     */
    private static class FilteringJournalIterator implements Iterator<ChecksumEntry> {
        private final ChecksumStreamingIterator delegate;
        private final ChecksumSelection selection;
        /**
         * One-entry lookahead. It is null once the iteration is exhausted, and its checksum has
         * already been marked as matched.
         */
        private ChecksumEntry nextEntry;
        private boolean finished;

        /**
         * Creates a filtering iterator that only emits requested checksums.
         *
         * @param delegate  underlying journal iterator
         * @param selection selection state for requested checksums
         */
        FilteringJournalIterator(ChecksumStreamingIterator delegate, ChecksumSelection selection) {
            this.delegate = delegate;
            this.selection = selection;
            // Advancing here consumes journal entries and marks the first match before any caller
            // has asked for it.
            advance();
        }

        @Override
        public boolean hasNext() {
            return nextEntry != null;
        }

        @Override
        public ChecksumEntry next() {
            if (nextEntry == null) {
                throw new NoSuchElementException("No more matching checksums available");
            }
            ChecksumEntry current = nextEntry;
            advance();
            return current;
        }

        private void advance() {
            nextEntry = null;
            // finished latches so an exhausted delegate is never polled again, and a fully
            // satisfied selection stops without reading the rest of the journal.
            if (finished || selection.allMatched()) {
                finished = true;
                return;
            }
            // Journal entries whose checksum was not requested, or whose requested count is
            // already used up, are skipped.
            while (delegate.hasNext()) {
                ChecksumEntry candidate = delegate.next();
                if (selection.markMatched(candidate)) {
                    this.nextEntry = candidate;
                    return;
                }
            }
            finished = true;
        }
    }
}
