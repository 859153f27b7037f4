package de.brametor.mailarchive.backup.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarConstants;

/**
 * Adapter that writes TAR entries to an {@link OutputStream} via Apache Commons Compress.
 * Entries are read from a pre-existing temp file in chunks and written to the tar stream.
 */
public class TarArchiveStreamWriter implements BackupArchiveStreamWriter {

	/** TAR header block size */
	private static final int TAR_HEADER_SIZE = 512;
	/** TAR records are padded to 512-byte boundaries */
	private static final int TAR_BLOCK_SIZE = 512;
	/** End-of-archive marker (two 512-byte empty blocks) */
	private static final int TAR_FOOTER_SIZE = 2 * TAR_BLOCK_SIZE;
	/** Chunk size for file reads and writes */
	private static final int BUFFER_SIZE = 64 * 1024;

    private final TarArchiveOutputStream tarOut;

    public TarArchiveStreamWriter(OutputStream out) {
        // 512-byte blocks keep the end-of-archive padding at exactly the two empty records.
        this.tarOut = new TarArchiveOutputStream(out, TAR_BLOCK_SIZE);
        // GNU long-file mode lets entry names exceed the 100-byte name field of a plain TAR header
        // instead of failing.
        this.tarOut.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
    }

    @Override
    public void writeEntry(String entryPath, Path contentFile, long contentSize) throws IOException {
        TarArchiveEntry tarEntry = new TarArchiveEntry(entryPath);
        // Must equal the bytes copied below; Commons Compress rejects an entry whose written
        // length differs from its declared size.
        tarEntry.setSize(contentSize);
        tarOut.putArchiveEntry(tarEntry);
        try (InputStream in = Files.newInputStream(contentFile)) {
            byte[] buf = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buf)) != -1) {
                tarOut.write(buf, 0, read);
            }
        }
        tarOut.closeArchiveEntry();
    }

    @Override
    public void finish() throws IOException {
        tarOut.finish();
    }

    /**
     * Example: 1,000 content bytes give 512 + 1,024 = 1,536; empty content gives 512.
     */
    @Override
    public long estimateEntryOverhead(long contentSize, int pathLength) {
        // Header block
        // Data padded to 512-byte boundary
        long overhead = TAR_HEADER_SIZE + ((contentSize + TAR_BLOCK_SIZE - 1) / TAR_BLOCK_SIZE) * TAR_BLOCK_SIZE;
        // GNU long-name entry: extra header plus the NUL-terminated name padded to 512 bytes
        if (pathLength >= TarConstants.NAMELEN) {
            overhead += TAR_HEADER_SIZE + ((pathLength + 1L + TAR_BLOCK_SIZE - 1) / TAR_BLOCK_SIZE) * TAR_BLOCK_SIZE;
        }
        return overhead;
    }

    /**
     * The service subtracts this from the size limit before accepting any entry.
     */
    @Override
    public long estimateFooterSize() {
        // Two empty 512-byte blocks at the end
        return TAR_FOOTER_SIZE;
    }

    @Override
    public String archiveExtension() {
        return ".tar";
    }

    @Override
    public void close() throws IOException {
        tarOut.close();
    }
}
