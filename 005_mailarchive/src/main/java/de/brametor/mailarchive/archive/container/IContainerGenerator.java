/*
 * Contract for the set of containers behind one archive. It covers lookup by identifier, spreading
 * additions, removals and removal-journal entries over the containers, replacing the set from a
 * new ConfiguredContainersConfig, and closing all containers on shutdown.
 */
package de.brametor.mailarchive.archive.container;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.ArchiveNotFoundException;
import de.brametor.mailarchive.archive.IArchive;
import de.brametor.mailarchive.config.ConfigurationException;
import de.brametor.mailarchive.config.ConfiguredContainersConfig;
import de.brametor.mailarchive.maildocument.ArchivedMailDocument;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maildocument.RemovedMailDocument;
import de.brametor.mailarchive.maillistener.FailedArchivingException;
import de.brametor.mailarchive.maillistener.NonFailingArchivingException;

import java.io.IOException;

public interface IContainerGenerator
{
	/**
	 * Throws instead of returning null for an unknown name.
	 */
	IContainer getContainer(String name) throws ArchiveNotFoundException;

	IArchive getArchive();

	ArchivedMailDocument addDocument(final MailDocument document) throws FailedArchivingException, NonFailingArchivingException;

	/**
	 * Returns nothing; failure is reported only through the declared exceptions.
	 */
	void removeDocument(MailDocument document) throws ArchiveException, IOException, FailedArchivingException, NonFailingArchivingException;

	Iterable<IContainer> getContainers();

	void shutdown();

	void configure(ConfiguredContainersConfig config) throws ConfigurationException;

	void addRemoveRepoJournalEntry(RemovedMailDocument removedMailDocument) throws FailedArchivingException;
}
