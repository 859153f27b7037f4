package de.brametor.mailarchive.backup.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;

import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * Adapter that writes ZIP entries to an {@link OutputStream} via Apache Commons Compress.
 * Uses STORED (no compression) mode.
 *
 * <p>The caller provides a temp file with the finished content. This class computes
 * the CRC32 via a separate read pass (avoiding a second large allocation) and then
 * streams the file into the archive entry.</p>
 */
public class ZipArchiveStreamWriter implements BackupArchiveStreamWriter {

    private static final int LOCAL_HEADER_FIXED = 30;    // local file header without name/extra
    private static final int CENTRAL_DIR_FIXED  = 46;      // central directory record without name/comment
    private static final int ZIP64_LOCAL_EXTRA = 4 + 8 + 8;          // Zip64 extra: header, size, compressed size
    private static final int ZIP64_CENTRAL_EXTRA = 4 + 8 + 8 + 8 + 4; // plus local header offset and disk start
    /** Generous estimate for the ZIP64 end-of-central-directory footer. */
	private static final int FOOTER_ESTIMATE = 100;


	/** Chunk size used for both the CRC32 pre-pass and the final entry write. */
	private static final int BUFFER_SIZE = 64 * 1024;

	private final ZipArchiveOutputStream zipOut;
    /**
     * Set only when closing an entry after a failed copy also failed. It is never cleared, so it
     * affects finish and close for the rest of this writer's life.
     */
    private boolean hasBrokenEntry = false;

    public ZipArchiveStreamWriter(OutputStream out) {
        this.zipOut = new ZipArchiveOutputStream(out);
        // Always writing Zip64 records lifts the 4 GiB limit on entry and archive sizes, so every
        // archive has the same structure.
        this.zipOut.setUseZip64(Zip64Mode.Always);
    }

    @Override
    public void writeEntry(String entryPath, Path contentFile, long contentSize) throws IOException {
        // STORED entries on a plain output stream need the CRC in the local header before the
        // data. The file is therefore read twice: once here, once for copying.
        long crc = computeCrc32(contentFile);

        ZipArchiveEntry entry = new ZipArchiveEntry(entryPath);
        entry.setMethod(ZipArchiveOutputStream.STORED);
        entry.setSize(contentSize);
        // Without compression the stored size equals the content size; a STORED entry needs size,
        // compressed size and CRC set up front.
        entry.setCompressedSize(contentSize);
        entry.setCrc(crc);
        zipOut.putArchiveEntry(entry);
        try {
            try (InputStream in = Files.newInputStream(contentFile)) {
                byte[] buf = new byte[BUFFER_SIZE];
                int read;
                while ((read = in.read(buf)) != -1) {
                    zipOut.write(buf, 0, read);
                }
            }
            zipOut.closeArchiveEntry();
        } catch (IOException e) {
            // Closing the entry after a failed copy keeps the stream usable for further entries.
            // If that also fails, the writer is marked broken and the close error is attached to
            // the original one.
            try {
                zipOut.closeArchiveEntry();
            } catch (IOException suppressed) {
                hasBrokenEntry = true;
                e.addSuppressed(suppressed);
            }
            throw e;
        }
    }

    @Override
    public void finish() throws IOException {
        // Once an entry is broken, a finish failure is swallowed and not reported to the caller.
        if (hasBrokenEntry) {
            try {
                zipOut.finish();
            } catch (IOException ignored) {
                // an entry could not be closed; finishing is best-effort
            }
        } else {
            zipOut.finish();
        }
    }

    /**
     * Example: 1,000 content bytes and a 74-byte path give 30 + 20 + 74 + 1,000 + 46 + 32 + 74 = 1,276.
     */
    @Override
    public long estimateEntryOverhead(long contentSize, int pathLength) {
        // Local header
        // data (STORED — no compression)
        // central directory
        return LOCAL_HEADER_FIXED + ZIP64_LOCAL_EXTRA + pathLength
                + contentSize
                + CENTRAL_DIR_FIXED + ZIP64_CENTRAL_EXTRA + pathLength;
    }

    @Override
    public long estimateFooterSize() {
        // end-of-central-directory records
        return FOOTER_ESTIMATE;
    }

    @Override
    public String archiveExtension() {
        return ".zip";
    }

	@Override
	public void close() throws IOException {
		// Mirrors finish: close errors are ignored only after a broken entry.
		if (hasBrokenEntry) {
			try {
				zipOut.close();
			} catch (IOException ignored) {
				// an entry could not be closed; closing is best-effort
			}
		} else {
			zipOut.close();
		}
	}

    /**
     * Compute CRC32 by reading the file once. STORED entries written to a stream
     * need the CRC before the data. We read with a
     * fixed-size buffer so memory usage is constant regardless of file size.
     */
    private long computeCrc32(Path file) throws IOException {
        CRC32 crc = new CRC32();
        byte[] buf = new byte[BUFFER_SIZE];
        try (InputStream in = Files.newInputStream(file)) {
            int read;
            while ((read = in.read(buf)) != -1) {
                crc.update(buf, 0, read);
            }
        }
        return crc.getValue();
    }
}
