package de.brametor.mailarchive.journal;

import de.brametor.mailarchive.archive.box.IBoxGenerator;
import de.brametor.mailarchive.archive.container.IContainer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * High-level service for retrieving checksum ranges from journal files.
 *
 * This service provides operations for:
 * - Streaming large checksum ranges with memory-efficient iteration
 * - Loading paginated results with offset/limit support
 * - Discovering and parsing journal files in containers
 *
 * The service validates that each container has an existing base directory.
 *
 */
public class JournalChecksumService {

    private static final Logger LOGGER = LogManager.getLogger(JournalChecksumService.class);

    private final JournalServiceConfig config;
    private final JournalFileLocator fileLocator;
    private final JournalParser parser;

    /**
     * Creates a JournalChecksumService with default configuration.
     */
    public JournalChecksumService() {
        this(JournalServiceConfig.builder().build());
    }

    /**
     * Creates a JournalChecksumService with the specified configuration.
     *
     * @param config the service configuration
     */
    public JournalChecksumService(JournalServiceConfig config) {
        this(config,
            new DefaultJournalFileLocator(),
            new DefaultJournalParser());
    }

    /**
     * Creates a JournalChecksumService with custom components.
     */
    public JournalChecksumService(JournalServiceConfig config,
                                  JournalFileLocator fileLocator,
                                  JournalParser parser) {
        // The config comes from its builder, which rejects a null timeout, so getTimeout() in the
        // log call below cannot be null.
        this.config = Objects.requireNonNull(config, "Config cannot be null");
        this.fileLocator = Objects.requireNonNull(fileLocator, "File locator cannot be null");
        this.parser = Objects.requireNonNull(parser, "Parser cannot be null");

        LOGGER.debug("JournalChecksumService initialized with config: maxResponseSize={}, timeout={}s, threadPoolSize={}",
            config.getMaxResponseSize(), config.getTimeout().getSeconds(), config.getThreadPoolSize());
    }

    /**
     * Streams checksums from journals within the specified boundaries.
     *
     * The streaming approach avoids loading large checksum ranges into memory
     * at once.
     *
     * @param container the container to read journals from
     * @param startBoundary the start boundary (null for no lower limit)
     * @param endBoundary the end boundary (null for no upper limit)
     * @return a ChecksumStreamingIterator for streaming results
     * @throws IOException if there's an I/O error accessing journal files
     * @throws JournalProcessingException if there's an error processing journals
     */
    public ChecksumStreamingIterator streamChecksumsFromContainer(
            IContainer container, ChecksumBoundary startBoundary,
            ChecksumBoundary endBoundary) throws IOException, JournalProcessingException {

        // Validation runs outside the try, so its IOException or IllegalArgumentException reaches
        // the caller unwrapped. Only failures while building the iterator are wrapped.
        validateContainer(container);

        try {
            // The caller owns the returned iterator and must close it, as processContainer does
            // with try-with-resources.
            ChecksumStreamingIterator iterator = new ChecksumStreamingIterator(
                container, fileLocator, parser, startBoundary, endBoundary);

            // Iterator encapsulates streaming
            return iterator;

        } catch (Exception e) {
            LOGGER.error("Error creating checksum stream for container {}: {}",
                container.getIdentifier(), e.getMessage(), e);
            throw new JournalProcessingException("Failed to create checksum stream", e);
        }
    }

    /**
     * Gets checksums from journals within the specified boundaries.
     * Uses the default maximum response size from configuration.
     *
     * @param container the container to read journals from
     * @param startChecksum the start checksum (null for no lower limit)
     * @param endChecksum the end checksum (null for no upper limit)
     * @return the checksum result containing all found checksums up to the limit
     * @throws IOException if there's an I/O error accessing journal files
     * @throws JournalProcessingException if there's an error processing journals
     */
    public JournalChecksumResult getChecksumsFromContainer(
            IContainer container, String startChecksum, String endChecksum)
            throws IOException, JournalProcessingException {

        // The limit here is maxResponseSize, so the size check in processContainer can never fire
        // on this path.
        return processContainer(container, startChecksum, endChecksum, 0, config.getMaxResponseSize());
    }

    /**
     * Processes checksums with pagination support.
     *
     * @param container the container to read journals from
     * @param startChecksum the start checksum (null for no lower limit)
     * @param endChecksum the end checksum (null for no upper limit)
     * @param offset the offset to start from
     * @param limit the maximum number of entries to return per page
     * @return paginated result containing the requested page and metadata
     * @throws IOException if there's an I/O error accessing journal files
     * @throws JournalProcessingException if there's an error processing journals
     */
    public JournalChecksumResult getChecksumsFromContainer(
            IContainer container, String startChecksum, String endChecksum,
            int offset, int limit)
            throws IOException, JournalProcessingException {

        if (offset < 0) {
            throw new IllegalArgumentException("Offset must be >= 0");
        }
        // Paged requests are capped by maxPageSize, not maxResponseSize. The size check further
        // down fires only if maxPageSize is set above maxResponseSize; both default to 10000.
        if (limit <= 0 || limit > config.getMaxPageSize()) {
            throw new IllegalArgumentException(String.format(
                "Limit must be between 1 and %d", config.getMaxPageSize()));
        }

        return processContainer(container, startChecksum, endChecksum, offset, limit);
    }

    private JournalChecksumResult processContainer(
            IContainer container, String startChecksum, String endChecksum,
            int offset, int limit) throws IOException, JournalProcessingException {

        validateContainer(container);

        // A blank checksum counts the same as null and means that side has no bound.
        ChecksumBoundary startBoundary = startChecksum != null && !startChecksum.isBlank() ? ChecksumBoundary.at(startChecksum) : null;
        ChecksumBoundary endBoundary = endChecksum != null && !endChecksum.isBlank() ? ChecksumBoundary.at(endChecksum) : null;

        long startTime = System.currentTimeMillis();
        List<ChecksumEntry> selectedEntries = new ArrayList<>();

        try (ChecksumStreamingIterator iterator = new ChecksumStreamingIterator(
             container, fileLocator, parser, startBoundary, endBoundary)) {

            int currentIndex = 0;
            int collected = 0;
            int totalValidCount = 0;

            // The loop reads the whole stream even after the page is full so that totalValidCount
            // covers every matching entry. The cost therefore grows with the full range, not with
            // the page size. For offset 20, limit 10 and 45 entries, it returns entries 21-30 with
            // a totalCount of 45.
            while (iterator.hasNext()) {
                ChecksumEntry entry = iterator.next();
                totalValidCount++;
                if (currentIndex < offset) {
                    currentIndex++;
                    continue;
                }
                if (collected < limit) {
                    selectedEntries.add(entry);
                    collected++;
                }
                currentIndex++;
            }


            // Errors are read only after iteration finishes, so they cover every file the iterator
            // visited.
            List<ProcessingError> errors = iterator.getErrors();

            if (selectedEntries.size() > config.getMaxResponseSize()) {
                throw new ResponseTooLargeException(selectedEntries.size(), config.getMaxResponseSize());
            }

            long processingTime = System.currentTimeMillis() - startTime;

            return JournalChecksumResult.builder()
                .checksums(selectedEntries)
                .totalCount(totalValidCount)
                .truncated(selectedEntries.size() >= limit && totalValidCount > (offset + limit))
                .message(generateMessage(selectedEntries.size(), totalValidCount, offset, limit))
                .processingTimeMillis(processingTime)
                .errors(errors)
                .build();

        } catch (Exception e) {
            LOGGER.error("Error processing container {}: {}", container.getIdentifier(), e.getMessage(), e);
            // ResponseTooLargeException is a JournalProcessingException, so it is rethrown as is
            // instead of being wrapped.
            if (e instanceof JournalProcessingException) {
                throw (JournalProcessingException) e;
            }
            throw new JournalProcessingException("Failed to process container", e);
        }
    }

    private void validateContainer(IContainer container) throws IOException, SecurityException {
        if (container == null) {
            throw new IllegalArgumentException("Container cannot be null");
        }

        // Get container's base directory path
        IBoxGenerator boxGenerator = container.getBoxGenerator();
        if (boxGenerator == null) {
            throw new IOException("No box generator found for container: " + container.getIdentifier());
        }

        String baseDirectory = boxGenerator.getBoxGeneratorConfig().getDirectory();
        if (baseDirectory == null || baseDirectory.isEmpty()) {
            throw new IOException("No base directory configured for container: " + container.getIdentifier());
        }

        // The path is normalized and made absolute so the error message shows the resolved
        // location.
        Path containerPath = Paths.get(baseDirectory).normalize().toAbsolutePath();

        // Verify container directory exists and is a directory
        if (!Files.exists(containerPath) || !Files.isDirectory(containerPath)) {
            throw new IOException("Container directory does not exist or is not a directory: " + containerPath);
        }
    }

    private String generateMessage(int returnedCount, int totalProcessed, int offset, int limit) {
        // The result is null only for a first page that came back full. With offset 0, limit 10
        // and 3 returned out of 3, the message is "Showing results 1-3 of 3 total processed".
        if (offset > 0 || returnedCount < limit) {
            return String.format("Showing results %d-%d of %d total processed",
                offset + 1, offset + returnedCount, totalProcessed);
        }
        return null;
    }

    /**
     * Shuts down the service and releases resources.
     */
    public void shutdown() {
        LOGGER.debug("JournalChecksumService shutdown complete");
    }
}
