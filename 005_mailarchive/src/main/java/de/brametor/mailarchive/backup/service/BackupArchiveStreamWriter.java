package de.brametor.mailarchive.backup.service;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Common contract for writing mail documents into archive formats (TAR, ZIP).
 *
 * <p>Implementations accept an already-written temp file plus its exact size
 * — they read the temp file in chunks and write the archive entry header.
 * This eliminates unbuffered large reads for ZIP (which needs CRC32 upfront)
 * and allows accurate size estimation before committing to an entry.</p>
 *
 * <p><strong>Caller responsibilities:</strong></p>
 * <ul>
 *   <li>Create a temp file via {@code Files.createTempFile()}</li>
 *   <li>Write the content into it (apply Benno header if needed)</li>
 *   <li>Check size against budget &mdash; stop if it would exceed</li>
 *   <li>Call {@link #writeEntry} to add it to the archive</li>
 *   <li>Delete the temp file</li>
 * </ul>
 *
 * <p>After the final entry, call {@link #finish} to write the archive footer,
 * then {@link #close} to release resources.</p>
 */
public interface BackupArchiveStreamWriter extends AutoCloseable {

    /**
     * Add an entry by reading the already-written content from an existing temp file.
     *
     * <p>The temp file must contain exactly {@code contentSize} bytes.
     * The archive writes the entry header (name, size, checksum), then reads
     * the file in chunks and writes it sequentially to the output stream.</p>
     *
     * @param entryPath  entry name (e.g. "&lt;yearBox&gt;:&lt;checksum&gt;.eml.gz")
     * @param contentFile path to the temp file with the final EML/GZ content
     * @param contentSize exact byte length of the content in the temp file
     * @throws IOException if reading the temp file or writing to the output stream fails
     */
    void writeEntry(String entryPath, Path contentFile, long contentSize) throws IOException;

    /**
     * Write the archive footer / central directory.  Must be called once
     * after the last {@link #writeEntry} call and before {@link #close}.
     *
     * @throws IOException if writing the footer fails
     */
    void finish() throws IOException;

    /**
     * Estimate the total bytes that one entry contributes to the archive stream,
     * including headers, data, and any alignment padding.
     *
     * @param contentSize accumulated byte length of the entry content (must be &ge; 0)
     * @param pathLength  byte length of the UTF-8 encoded entry path (must be &ge; 0)
     * @return estimated overhead in bytes
     */
    long estimateEntryOverhead(long contentSize, int pathLength);

    /**
     * Estimate the fixed footer size that must be reserved for {@link #finish()}
     * within any byte-limit calculation.  The returned value allows callers to
     * subtract the footer budget before accepting new entries.
     *
     * @return footer size in bytes
     */
    long estimateFooterSize();

    /**
     * The file extension (including the leading dot) appropriate for this
     * archive format, e.g. {@code ".tar"}, {@code ".zip"}.
     *
     * @return non-null file extension string (e.g. {@code ".zip"})
     */
    String archiveExtension();

    /**
     * Release internal archive resources (flush buffers, close streams).
     */
    @Override
    void close() throws IOException;
}
