/*
 * A gzip compressing stream whose close also closes the stream it wraps, keeping its own reference
 * to that stream for this purpose.
 */
package de.brametor.mailarchive.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;

import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LWGzipCompressorOutputStream extends GzipCompressorOutputStream {

    private static final Logger LOGGER = LogManager.getLogger(LWGzipCompressorOutputStream.class);

    private final OutputStream outputStream;

    public LWGzipCompressorOutputStream(OutputStream outputStream) throws IOException {
        super(outputStream);
        this.outputStream = outputStream;
    }

    /**
     * Flushes, closes the compressor, runs finalize, then closes the wrapped stream. Any Throwable
     * from finalize is logged at SEVERE through java.util.logging and not rethrown.
     */
    @Override
    public void close() throws IOException {
        super.flush();
        super.close();
        try {
            super.finalize();
        } catch (Throwable ex) {
            java.util.logging.Logger.getLogger(LWGzipCompressorOutputStream.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Runs after super.close(), so the caller's stream ends up closed whether or not the
        // superclass closed it.
        outputStream.close();
    }

}
