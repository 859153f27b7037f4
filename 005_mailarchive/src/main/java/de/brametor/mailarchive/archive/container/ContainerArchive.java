/*
 * Presents a ConfiguredContainerGenerator as an archive. Each document operation first checks the
 * archive's own condition through doesMatch and, on a match, hands the work to the generator,
 * which spreads it over the containers. A mail that fails the check is logged and ends in
 * NonFailingArchivingException. Index access is not offered at this level, while configure and
 * shutdown pass through to the generator.
 */
package de.brametor.mailarchive.archive.container;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.AbstractArchive;
import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.config.ConfigurationException;
import de.brametor.mailarchive.config.ContainerArchiveConfig;
import de.brametor.mailarchive.maildocument.ArchivedMailDocument;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maildocument.RemovedMailDocument;
import de.brametor.mailarchive.maillistener.FailedArchivingException;
import de.brametor.mailarchive.maillistener.NonFailingArchivingException;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.store.Directory;

public class ContainerArchive extends AbstractArchive
{
	private final Logger LOGGER = LogManager.getLogger(ContainerArchive.class);
	private final IContainerGenerator containerGenerator;

	public ContainerArchive(final Benno benno,
		  final ContainerArchiveConfig config, final boolean ro)
		  throws ArchiveException, IOException
	{
		super(benno, config, config.getIdentifier(), ro);
		// Passing this lets every container the generator builds refer back to this archive, and
		// ro is handed on so the containers are built read-only as well.
		containerGenerator = new ConfiguredContainerGenerator(benno, this, config.getContainerGenerator(), ro);
	}

	@Override
	public ArchivedMailDocument addDocument(final MailDocument document) throws NonFailingArchivingException, FailedArchivingException
	{
		if (doesMatch(document.getMetaData()))
		{
			final ArchivedMailDocument archivedMailDocument = containerGenerator.addDocument(document);
			return archivedMailDocument;
		}
		else
		{
			if (LOGGER.isInfoEnabled())
			{
				LOGGER.info("Caution : mail " + document.toString() + " was not archived in any container.");
				LOGGER.info("Email \"" + document.toString() + "\" does not match criteria of container\"" + containerGenerator.getArchive().getIdentifier() + "\"");
			}
			throw new NonFailingArchivingException(document, "Document does not match archiving criteria");
		}

	}

	@Override
	public RemovedMailDocument removeDocument(final MailDocument document) throws ArchiveException, IOException, FailedArchivingException, NonFailingArchivingException
	{
		if (doesMatch(document.getMetaData()))
		{
			containerGenerator.removeDocument(document);
			// Always returns null, because the generator's removeDocument is void and yields no
			// removed-document result to pass back.
			return null;
		}
		else
		{
			if (LOGGER.isInfoEnabled())
			{
				LOGGER.info("Email \"" + document.toString() + "\" does not match criteria of container for remove index entry\"" + containerGenerator.getArchive().getIdentifier() + "\"");
			}
			throw new NonFailingArchivingException(document, "Document does not match archiving criteria for remove index entry");
		}
	}

	@Override
	public void addRemoveRepoJournalEntry(RemovedMailDocument document) throws NonFailingArchivingException, FailedArchivingException
	{
		// The check uses the metadata of the document wrapped inside the removal entry.
		if (doesMatch(document.getDocument().getMetaData()))
		{
			containerGenerator.addRemoveRepoJournalEntry(document);
		}
		else
		{
			if (LOGGER.isInfoEnabled())
			{
				LOGGER.info("Email \"" + document.toString() + "\" does not match criteria of container for repolog entry\"" + containerGenerator.getArchive().getIdentifier() + "\"");
			}
			throw new NonFailingArchivingException(document.getDocument(), "Document does not match archiving criteria for repolog entry");
		}
	}

	@Override
	public boolean optimizeIndex()
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void configure(final ContainerArchiveConfig config) throws ConfigurationException
	{
		super.configure(config);
		// containerGenerator is still null if configure runs before the constructor assigns it,
		// for example from within super. In that case the check skips the container update.
		if (containerGenerator != null)
		{
			containerGenerator.configure(config.getContainerGenerator());
		}
	}

	@Override
	public String toString()
	{
		return getIdentifier() + " ContainerArchive";
	}

	// Don't use these methods for ContainerArchive !!
	@Override
	public Directory getIndexPath()
	{
		// Indexes belong to the individual containers, which are built with activateIndex, so the
		// archive has no single index path.
		throw new UnsupportedOperationException("Not supported here!");
	}

	@Override
	public String getIndexPathString()
	{
		throw new UnsupportedOperationException("Not supported here!");
	}

	@Override
	public IContainerGenerator getContainerGenerator()
	{
		return containerGenerator;
	}

	@Override
	public void shutdown()
	{
		containerGenerator.shutdown();
	}
}
