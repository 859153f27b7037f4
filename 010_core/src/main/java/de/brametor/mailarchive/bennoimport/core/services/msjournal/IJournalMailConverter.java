/*
 * Contract for extracting the original mail from a journal report. It returns an empty Optional
 * when no archivable mail results.
 */
package de.brametor.mailarchive.bennoimport.core.services.msjournal;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

public interface IJournalMailConverter {
    Optional<InputStream> convert(byte[] journalMailBytes, MimeMessage mimeMailMessage)
            throws MessagingException, IOException;
}
