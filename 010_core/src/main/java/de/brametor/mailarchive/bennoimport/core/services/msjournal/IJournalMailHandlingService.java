package de.brametor.mailarchive.bennoimport.core.services.msjournal;

import java.io.IOException;
import java.io.InputStream;

public interface IJournalMailHandlingService {
    /**
     * Handles the given journal mail.
     *
     * @param journalMailStream The journal mail to handle.
     * @return The original mail from the journal mail.
     * @throws IOException If any error occurs while handling the journal mail.
     */
    InputStream getMailFromJournalMail(InputStream journalMailStream) throws IOException;
}
