package de.brametor.mailarchive.archive.container;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.IArchive;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.box.IBoxGenerator;
import de.brametor.mailarchive.archive.box.IBoxHolder;
import de.brametor.mailarchive.config.ConfigurationException;
import de.brametor.mailarchive.config.ContainerConfig;
import de.brametor.mailarchive.maildocument.ArchivedMailDocument;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maildocument.MailMetaData;
import de.brametor.mailarchive.maildocument.RemovedMailDocument;
import de.brametor.mailarchive.maillistener.FailedArchivingException;
import de.brametor.mailarchive.maillistener.NonFailingArchivingException;

import java.io.IOException;

import org.apache.lucene.util.Version;

/**
 *
 * Container consists of Index, MailBox and a string for an identifier
 * Container holds the Boxes to store the emails
 */
public interface IContainer extends IBoxHolder
{
	public IArchive getArchive();

	public String getIdentifier();

	public boolean isReadOnly();

	/**
	 * The generator skips a container on NonFailingArchivingException and goes on with the next. A
	 * FailedArchivingException stops it.
	 */
	public ArchivedMailDocument addDocument(final MailDocument document) throws FailedArchivingException, NonFailingArchivingException;

	/**
	 * Removes a document from the archive. The method assumes, that the document
	 * exists only at one archive location within the whole repository, thus the
	 * iteration might stop on first found location.
	 *
	 * @param document the document to be removed
	 * @return a {@link RemovedMailDocument} entry for journaling
	 * @throws ArchiveException if the document is not removed
	 * @throws FailedArchivingException
	 * @throws IOException if an I/O error occurs
	 * @throws NonFailingArchivingException
	 */
	public RemovedMailDocument removeDocument(final MailDocument document) throws ArchiveException, FailedArchivingException, IOException, NonFailingArchivingException;

	public boolean doesMatch(final MailMetaData metaData);

	/**
	 * Called when a container is dropped from the config and at shutdown.
	 */
	public void close();

	/**
	 * When true, the generator skips mail with an empty SCID unless the container is "sysdata".
	 */
	public boolean isScidActive();

	public String getState();

	public IBox getBox(String mailid) throws ArchiveException;

	public Version getIndexVersion();

	public boolean optimizeIndex();

	public IBoxGenerator getBoxGenerator();

	/**
	 * Called when an existing redundancy container appears again in a new config.
	 */
	public void configure(final ContainerConfig config) throws ConfigurationException;

	public boolean addRemoveRepoJournalEntry(final RemovedMailDocument removedMailDocument) throws FailedArchivingException;
}
