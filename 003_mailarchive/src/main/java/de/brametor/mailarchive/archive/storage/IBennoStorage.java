package de.brametor.mailarchive.archive.storage;

import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.box.MailDocumentId;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maillistener.FailedArchivingException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Interface for our Boxstorages.
 * The Factories and implementations are available to generally connect with 
 * storages for storing, retrieving stored objects
 *
 */
public interface IBennoStorage
{
    /**
     * The file system implementation always returns false.
     */
    boolean exists();

    /**
     * Checks the exact duplicate slot carried by the id, not any file for the hash.
     */
    boolean hasDocument(final MailDocumentId documentId, final IBox.CompressionType compType);

    OutputStream getOutStream(MailDocumentId documentId, IBox.CompressionType compType) throws FileNotFoundException, FailedArchivingException, IOException;

    InputStream getInStream(MailDocumentId id, IBox.CompressionType compType) throws IOException;

    /**
     * In the file system storage this creates the target directory, which getOutStream does not do
     * itself.
     */
    void ensureReadyFor(MailDocument document, String identifier) throws FailedArchivingException;
}
