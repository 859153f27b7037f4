package de.brametor.mailarchive.archive.container;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.ArchiveNotFoundException;
import de.brametor.mailarchive.archive.IArchive;
import de.brametor.mailarchive.config.ConfigurationException;
import de.brametor.mailarchive.config.ConfiguredContainersConfig;
import de.brametor.mailarchive.maildocument.ArchivedMailDocument;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maillistener.FailedArchivingException;
import de.brametor.mailarchive.maillistener.NonFailingArchivingException;

import java.io.IOException;

/**
 * An {@link de.brametor.mailarchive.archive.container.IContainerGenerator} wraps the
 * {@link de.brametor.mailarchive.archive.container.IContainer}s and handles the storing of {@link MailDocument}s in
 * the containers matching the {@link MailDocument}.
 *
 */

public interface IContainerGenerator {

	/**
	 * Returns the {@link IContainer} with name name.
	 *
	 * @param name The name of the {@link IContainer}.
	 *
	 * @return {@link IContainer}
	 *
	 * @throws ArchiveNotFoundException
	 */
	public IContainer getContainer(String name) throws ArchiveNotFoundException;

	/**
	 * The archive that owns these containers; it also appears in log lines and configuration
	 * errors.
	 */
	IArchive getArchive();

    /**
     * Adds the document to the {@link de.brametor.mailarchive.archive.container.IContainer}s.
     *
     * Goes through the list of {@link de.brametor.mailarchive.archive.container.IContainer} and calls for every
     * Container the {@link de.brametor.mailarchive.archive.container.IContainer#addDocument(MailDocument)} method.
     * If the {@link MailDocument} matches the {@link IContainer}, it is kept within this Container.
     */
    ArchivedMailDocument addDocument(MailDocument document) throws FailedArchivingException, NonFailingArchivingException;

    /**
     * Offers the removal to every container. Throws NonFailingArchivingException when none removed
     * the document.
     */
    void removeDocument(MailDocument document, String mode) throws ArchiveException, IOException, FailedArchivingException, NonFailingArchivingException;
    
    /**
     * In ConfiguredContainerGenerator this is a live view, so changes made by configure show up in
     * it.
     */
    Iterable<IContainer> getContainers();

    void shutdown();

	/**
	 * Reconfigures existing containers, creates new ones and closes those no longer listed.
	 */
	void configure(ConfiguredContainersConfig config) throws ConfigurationException;
	
	/**
	 * Forwards the entry to every container; each one decides by its own condition.
	 */
	public void addRemoveRepoJournalEntry(MailDocument document) throws FailedArchivingException;

}
