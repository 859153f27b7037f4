/*
 * Turns a journal mail input stream into another input stream holding the mail, failing with
 * IOException.
 */
package de.brametor.mailarchive.bennoimport.core.services;

import java.io.IOException;
import java.io.InputStream;

public interface IJournalMailHandlingService {
    InputStream getMailFromJournalMail(final InputStream mailInputStream) throws IOException;
}
