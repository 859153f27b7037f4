package de.brametor.mailarchive.backup.mailcontentwriter;

import de.brametor.mailarchive.maildocument.MailDocument;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Strategy interface for writing mail documents to output streams.
 * <p>
 * Lets the backup service delegate content serialization (raw EML bytes vs. Benno-compatible
 * headers).
 */
public interface MailContentWriter {

    /**
     * Write the given mail document to the output stream.
     *
     * @param doc a fully-loaded {@link MailDocument} (typically from
     *            {@link de.brametor.mailarchive.archive.box.IBox#getDocument} or
     *            {@link de.brametor.mailarchive.archive.box.IBox#getFullDocument})
     * @param out the target stream -- must not be {@code null}; caller owns closing
     * @throws IOException if writing fails
     */
    void write(MailDocument doc, OutputStream out) throws IOException;
}
