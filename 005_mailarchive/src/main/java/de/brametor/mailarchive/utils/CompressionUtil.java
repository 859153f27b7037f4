/*
 * Maps the box compression types to file suffixes and wraps input and output streams with the
 * matching gzip or bzip2 codec, or returns them unchanged for none. The File overloads open the
 * file and pick the type from its name, then hand off to the stream overloads. Callers own the
 * returned stream and must close it.
 */
package de.brametor.mailarchive.utils;

import de.brametor.mailarchive.archive.box.IBox.CompressionType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/**
 * (De)compressing streams for the compression types of the boxes and journals.
 */
public class CompressionUtil {

    /**
     * The file suffix of a compression type: "" for none. getInStream(File) detects the type by
     * the same suffixes.
     */
    public static String getCompressionSuffix(CompressionType compression) {
        // A null compression type makes the enum switch throw NullPointerException.
        switch (compression) {
            case gzip:
                return ".gz";
            case bzip2:
                return ".bz2";
            default:
                return "";
        }
    }

    /**
     * Reads the file with the compression its name ends in; any other name is read as it is.
     */
    public static InputStream getInStream(File file) throws IOException {
        String filename = file.getName();
        CompressionType compression = CompressionType.none;
        // The suffixes do not overlap, so the check order does not matter: "mails.bz2" gives
        // bzip2, "mails.gz" gives gzip, "mails.xml" gives none.
        if (filename.endsWith(getCompressionSuffix(CompressionType.bzip2))) {
            compression = CompressionType.bzip2;
        } else if (filename.endsWith(getCompressionSuffix(CompressionType.gzip))) {
            compression = CompressionType.gzip;
        }
        FileInputStream in = new FileInputStream(file);
        // Building a decompressor can already read and reject the stream header, so the file
        // stream is closed here on failure; a close error is attached as suppressed and the
        // original exception is rethrown.
        try {
            return getInStream(in, compression);
        } catch (IOException | RuntimeException e) {
            try {
                in.close();
            } catch (IOException ce) {
                e.addSuppressed(ce);
            }
            throw e;
        }
    }

    public static InputStream getInStream(InputStream stream, CompressionType compression) throws IOException {
        switch (compression) {
            case gzip:
                // The true flag keeps reading across concatenated gzip members instead of stopping
                // after the first.
                return new GzipCompressorInputStream(stream, true);
            case bzip2:
                return new BZip2CompressorInputStream(stream, true);
            default:
                return stream;
        }
    }

    /**
     * Creates or truncates the file.
     */
    public static OutputStream getOutStream(File file, CompressionType compression) throws IOException {
        // The FileOutputStream is created before the compression wrapper, so an existing file is
        // truncated even if wrapping then fails.
        return getOutStream(new FileOutputStream(file), compression);
    }

    public static OutputStream getOutStream(OutputStream stream, CompressionType compression) throws IOException {
        switch (compression) {
            case gzip:
                return new LWGzipCompressorOutputStream(stream);
            case bzip2:
                return new LWBZip2CompressorOutputStream(stream);
            default:
                return stream;
        }
    }
}
