/*
 * Streams archived mails into a backup archive one entry at a time. For each checksum entry it
 * checks the 66-character checksum, loads the year box (cached across entries), fetches the
 * document, and serializes it into a temp file through the raw or Benno-header writer, gzipped for
 * GZIP. Only then does it ask the archive writer what the entry will cost, so the size limit is
 * checked before anything enters the archive. Non-I/O failures skip one entry, while an I/O
 * failure ends the run. The service never calls finish or close on the archive writer; that stays
 * with the caller.
 */
package de.brametor.mailarchive.backup.service;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.box.MailDocumentId;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.backup.mailcontentwriter.BennoHeaderMailContentWriter;
import de.brametor.mailarchive.backup.mailcontentwriter.MailContentWriter;
import de.brametor.mailarchive.backup.mailcontentwriter.RawMailContentWriter;
import de.brametor.mailarchive.journal.ChecksumEntry;
import de.brametor.mailarchive.journal.ChecksumValidator;
import de.brametor.mailarchive.maildocument.MailDocument;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shared streaming logic for backup archive services.
 * Uses a temp-file-per-entry strategy so ZIP (which needs CRC32 in local headers)
 * and TAR (which needs exact sizes) know the final content before the entry is written.
 */
public class BackupArchiveService {
    private static final Logger LOGGER = LogManager.getLogger(BackupArchiveService.class);
    /**
     * Any maxSizeBytes of zero or below disables the limit, because every limit check tests
     * maxSizeBytes > 0.
     */
    public static final long NO_SIZE_LIMIT = -1L;

    // ==== Result record ====

    /**
     * Outcome of a {@link #streamEntries} run.
     *
     * @param successCount  how many entries were written
     * @param lastChecksum  full checksum of the last successfully exported entry,
     *                      or {@code null} if none were written
     * @param totalSize     estimated size of the generated archive in bytes; 0 if no
     *                      entries were written
     * @param truncated     whether the configured size limit stopped the iteration before
     *                      all entries were processed
     */
    public record StreamingResult(
            int successCount,
            String lastChecksum,
            long totalSize,
            boolean truncated
    ) {}

    // ==== Fields ====
    private final MailContentWriter rawWriter;
    private final MailContentWriter headerWriter;
    /**
     * Mutable state shared across calls: the box stays loaded until an entry names a different
     * year box.
     */
    private IBox actualContainerBox;

    public BackupArchiveService() {
        // The raw writer is used with getDocument and the header writer with getFullDocument, both
        // selected by includeBennoHeader.
        this(new RawMailContentWriter(), new BennoHeaderMailContentWriter());
    }

    public BackupArchiveService(MailContentWriter rawWriter, MailContentWriter headerWriter) {
        this.rawWriter = rawWriter;
        this.headerWriter = headerWriter;
    }

    // ==== Box loading ====
    public void loadBox(IContainer container, String yearBox) throws ArchiveException {
        // The comparison ignores case, so entries grouped by year box cost one getBox call per
        // group rather than one per entry.
        if (actualContainerBox == null || !actualContainerBox.getIdentifier().equalsIgnoreCase(yearBox)) {
            actualContainerBox = container.getBox(yearBox);
        }
    }

    // ==== Streaming ====
    public int streamEntries(IContainer container, Iterator<ChecksumEntry> entries,
                             boolean includeBennoHeader, BackupArchiveStreamWriter writer,
                             BackupFormat format) throws IOException {
        // Passes NO_SIZE_LIMIT and keeps only the count, dropping lastChecksum, totalSize and
        // truncated.
        return streamEntries(container, entries, includeBennoHeader, writer, NO_SIZE_LIMIT, format).successCount();
    }

    public StreamingResult streamEntries(IContainer container, Iterator<ChecksumEntry> entries,
                             boolean includeBennoHeader, BackupArchiveStreamWriter writer,
                             long maxSizeBytes, BackupFormat format) throws IOException {
        int successCount = 0;
        String lastChecksum = null;
        long currentSize = 0;
        boolean truncated = false;

        // Reserve room for the archive footer within the size limit
        long footerSize = writer.estimateFooterSize();
        // Example: a 10,000-byte limit with the TAR footer of 1,024 leaves 8,976 bytes for
        // entries.
        long effectiveMaxSize = maxSizeBytes > 0 ? maxSizeBytes - footerSize : Long.MAX_VALUE;

        while (entries.hasNext()) {
            ChecksumEntry entry = entries.next();
            String yearBox = entry.yearBox();
            String checksumWithSuffix = entry.checksum();

            if (yearBox == null || yearBox.trim().isEmpty()) {
                LOGGER.debug("Skip checksum {} due to unknown year box", checksumWithSuffix);
                continue;
            }

            // Returns true for an invalid checksum, which skips the entry without counting it.
            if (validChecksumCheck(checksumWithSuffix)) continue;

            // 64 hex chars of checksum followed by 2 hex chars of duplicate suffix
            String checksum = checksumWithSuffix.substring(0, 64);
            // The 66-character check above guarantees that both substrings are in range.
            String duplicateHex = checksumWithSuffix.substring(64, 66);

            try {
                loadBox(container, yearBox);
                MailDocument doc = loadMailDocument(includeBennoHeader, yearBox, checksum, duplicateHex);
                // A missing document is skipped and not counted, so the loop moves on to the next
                // entry.
                if (doc == null) {
                    LOGGER.debug("Document not found for id {}:{}, skipping", yearBox, checksumWithSuffix);
                    continue;
                }

                // One temp file per entry, removed in the finally block on every path, including
                // the size-limit return.
                Path tempFile = Files.createTempFile("benno-backup-", format.tempFileSuffix());
                try {
                    writeTempFile(includeBennoHeader, tempFile, doc, format);

                    long fileSize = Files.size(tempFile);
                    String entryPath = yearBox + ":" + checksumWithSuffix + format.fileExtension();
                    // The cost includes headers and padding, using the entry name's UTF-8 byte
                    // length rather than its character count.
                    long entrySize = writer.estimateEntryOverhead(fileSize, entryPath.getBytes(StandardCharsets.UTF_8).length);

                    // Example with TAR: currentSize 8,192 plus a 1,000-byte mail with a short name
                    // (512 + 1,024 = 1,536) gives 9,728, which exceeds 8,976. The run stops with
                    // totalSize 8,192 + 1,024 = 9,216.
                    if (maxSizeBytes > 0 && currentSize + entrySize > effectiveMaxSize) {
                        LOGGER.info("Size limit reached. Current size: {} bytes, entry would add: {} bytes, limit: {} bytes",
                                currentSize, entrySize, maxSizeBytes);
                        truncated = true;
                        // The loop returns here instead of trying later, smaller entries, and the
                        // entry that did not fit is not written.
                        return new StreamingResult(successCount,
                                lastChecksum,
                                successCount > 0 ? currentSize + footerSize : 0,
                                true);
                    }

                    writer.writeEntry(entryPath, tempFile, fileSize);
                    currentSize += entrySize;
                    // The reported checksum comes from fullChecksum(), not from the 66-character
                    // value used for the lookup.
                    lastChecksum = entry.fullChecksum();
                    successCount++;
                } finally {
					try {
						Files.deleteIfExists(tempFile);
					} catch (IOException ignore) {
						LOGGER.warn("Could not delete temp file {}", tempFile);
					}
				}
            } catch (IOException io) {
                LOGGER.warn("I/O during streaming {}:{}, stopping: {}", entry.yearBox(),
                        entry.checksum(), io.getMessage());
                // An I/O failure before the first entry is rethrown so the caller sees an empty,
                // failed run. After that, the partial result is returned with truncated still
                // false.
                if (successCount == 0) throw io;
                break;
            } catch (Exception ex) {
                // Any other exception affects only this entry, and the loop continues.
                LOGGER.warn("Error adding {}:{} to backup: {}", entry.yearBox(),
                        entry.checksum(), ex.toString());
            }
        }

        // The footer is counted only when something was written, so an empty run reports 0.
        long totalSize = successCount > 0 ? currentSize + footerSize : 0;
        return new StreamingResult(successCount, lastChecksum, totalSize, truncated);
    }

    private boolean validChecksumCheck(String checksumWithSuffix) {
        if (!ChecksumValidator.isValid66Checksum(checksumWithSuffix)) {
            LOGGER.debug("Skip checksum {} - invalid format (expected 66 hex chars, got length {})",
                    checksumWithSuffix, checksumWithSuffix != null ? checksumWithSuffix.length() : 0);
            return true;
        }
        return false;
    }

    private void writeTempFile(boolean includeBennoHeader, Path tempFile, MailDocument doc, BackupFormat format) throws IOException {
        MailContentWriter contentWriter = includeBennoHeader ? headerWriter : rawWriter;

        // The file already exists from createTempFile. TRUNCATE_EXISTING without CREATE therefore
        // opens that same file.
        try (OutputStream fos = Files.newOutputStream(tempFile, StandardOpenOption.TRUNCATE_EXISTING);
             BufferedOutputStream bos = new BufferedOutputStream(fos)) {

            if (format == BackupFormat.GZIP) {
                // Closing the gzip stream writes its trailer, which must happen before Files.size
                // reads the length.
                try (GZIPOutputStream gzip = new GZIPOutputStream(bos)) {
                    contentWriter.write(doc, gzip);
                }
            } else {
                contentWriter.write(doc, bos);
                bos.flush();
            }
        }
    }

    private MailDocument loadMailDocument(boolean includeBennoHeader, String yearBox, String checksum, String duplicateHex) {
        // Rebuilds the original 66-character checksum after the year box. The second argument is
        // passed as an empty string.
        MailDocumentId docId = new MailDocumentId(yearBox + ":" + checksum + duplicateHex, "");
        return includeBennoHeader
                ? actualContainerBox.getFullDocument(docId)
                : actualContainerBox.getDocument(docId);
    }

}
