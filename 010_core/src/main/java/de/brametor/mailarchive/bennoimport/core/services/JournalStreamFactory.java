/*
 * Builds one readable stream that yields the UTF-8 envelope text first and then the serialized
 * MIME message, so the envelope lines sit directly in front of the message's own headers.
 */
package de.brametor.mailarchive.bennoimport.core.services;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;

public class JournalStreamFactory {
    public InputStream createJournalMailStream(String envelope, MimeMessage message)
            throws MessagingException, IOException {
        ByteArrayInputStream envelopeStream = new ByteArrayInputStream(envelope.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream messageOut = new ByteArrayOutputStream();
        // Serializes the whole message into a byte array, so the full mail is held in memory.
        message.writeTo(messageOut);
        ByteArrayInputStream messageStream = new ByteArrayInputStream(messageOut.toByteArray());

        return new SequenceInputStream(envelopeStream, messageStream);
    }
}
