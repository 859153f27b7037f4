package de.brametor.mailarchive.bennoimport.rest.services;

import de.brametor.mailarchive.bennoimport.core.models.Mail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * This interface is used to handle local file storage.
 */
public interface ILocalFileHandling {
    /**
     * Writes one mail to local storage; I/O failures are thrown as IOException.
     */
    void processLocalFile(ByteArrayOutputStream mailOutputStream, Mail mail, String mailChecksum) throws IOException;
}
