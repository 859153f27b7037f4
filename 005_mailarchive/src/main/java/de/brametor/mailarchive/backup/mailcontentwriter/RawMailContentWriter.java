package de.brametor.mailarchive.backup.mailcontentwriter;

import de.brametor.mailarchive.maildocument.MailDocument;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the mail as it was received (plain EML), without the archive's header block.
 */
public class RawMailContentWriter implements MailContentWriter {

    @Override
    public void write(MailDocument doc, OutputStream out) throws IOException {
        doc.appendMail(out);
        out.flush();
    }
}
