package de.brametor.mailarchive.index;

import de.brametor.mailarchive.archive.box.IBoxHolder;
import de.brametor.mailarchive.config.ConfigurationException;
import de.brametor.mailarchive.config.IIndexConfig;
import de.brametor.mailarchive.maildocument.ArchivedMailDocument;
import de.brametor.mailarchive.maildocument.RemovedMailDocument;
import de.brametor.mailarchive.maillistener.FailedArchivingException;

import java.io.IOException;

import org.apache.lucene.store.Directory;
import org.apache.lucene.util.Version;

/**
 * An index belongs to one box holder. getConfig throws UnsupportedOperationException in
 * LuceneIndex, and getVersion does in AbstractIndex unless overridden.
 */
public interface IIndex {

    public IIndexConfig getConfig();
    public IBoxHolder getBoxHolder();

    /**
     *
     * @return the identifier of this index.
     */
    public String getIdentifier();

    /**
     *
     * @param mailDocument mailDocument to add
     *
     * @throws FailedArchivingException if the document cannot be indexed
     */
    public void addDocument(ArchivedMailDocument mailDocument) throws FailedArchivingException;

    /**
     *
     * @param document document to remove
     *
     * @throws IOException on I/O errors
     * @throws FailedArchivingException if the document cannot be removed
     */
    public void removeDocument(RemovedMailDocument document) throws IOException, FailedArchivingException;

    /**
     * Opitimize the index by defragmenting it.
     * Possibly very long-running!
     *
     * @return true if successful, false if not (timeout).
     */
    public boolean optimize();

    /**
     * This function gives access to the directory beyond
     * the index.
     *
     * @return a Directory containing the underlying data.
     */
    public Directory getDirectory();

    /**
     *
     * @return the String of the documents directory
     */
    public String getIndexPathString();

    /**
     * The Index assigns a version to each
     * Document which it adds to the Lucene
     * standard.
     *
     * @return assigned version of Lucene standard.
     */
    public Version getVersion();

    /**
     * LuceneIndex logs failures here instead of throwing, so close returns normally even when the
     * writer could not be shut down.
     */
    public void close();

    /**
     * Configured the index with the given configuration
     * @param config the new configuration
     * @throws ConfigurationException is thrown when it
     * is not possible to apply the configuration
     */
    public void configure(IIndexConfig config) throws ConfigurationException;
}
