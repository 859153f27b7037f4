/*
 * Wraps one mail document fetched from a box by its id, with or without a scid, and hands its
 * content out either copied to standard output or as an in-memory byte buffer.
 */
package de.brametor.mailarchive.s3tool.Mail;

import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.box.MailDocumentId;
import de.brametor.mailarchive.maildocument.MailDocument;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class Mail {
    MailDocument document;

    public Mail(String bennoId, String scid, IBox iBox) {
        MailDocumentId mailDocumentId = new MailDocumentId(bennoId, scid);
        document = iBox.getDocument(mailDocumentId);
    }

    public Mail(String bennoId, IBox iBox) {
        MailDocumentId mailDocumentId = new MailDocumentId(bennoId);
        document = iBox.getDocument(mailDocumentId);
    }

    /**
     * Copies the mail stream to standard output through a buffer. Closing flushes the buffered
     * bytes, so the stream that is returned is already closed.
     */
    public BufferedOutputStream getMailBufferedOutputStream() {
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(System.out);
        try {
            IOUtils.copy(document.getMailStream(), bufferedOutputStream);
            bufferedOutputStream.close();
            return bufferedOutputStream;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Holds the whole mail in memory, and an IOException is rethrown unchecked.
     */
    public ByteArrayOutputStream getMailByteArrayOutputStream() {
       try {
           ByteArrayOutputStream mailOutput = new ByteArrayOutputStream();
           mailOutput.write(document.getMailData());
           return mailOutput;
       } catch (IOException e) {
           throw new RuntimeException(e);
       }

    }
}
