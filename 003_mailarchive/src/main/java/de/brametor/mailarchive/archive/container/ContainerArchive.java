/*
 * An archive whose mails are stored in containers rather than in an index of its own. It tests
 * each mail against its own criteria through doesMatch and, on a match, passes add, remove and
 * journal calls on to a ConfiguredContainerGenerator built from its configuration. A mail that
 * fails the archive's criteria is logged and rejected with a NonFailingArchivingException, which
 * callers read as "not for this archive". Index operations and index paths throw
 * UnsupportedOperationException, since the indexes are held by the containers.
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

import org.apache.log4j.Logger;
import org.apache.lucene.store.Directory;

public class ContainerArchive extends AbstractArchive {

	private final Logger LOGGER = Logger.getLogger(ContainerArchive.class);
	private final IContainerGenerator containerGenerator;

	public ContainerArchive(Benno benno, ContainerArchiveConfig config, boolean readOnly) 
    throws ArchiveException, IOException
	{
		super(benno, config, config.getIdentifier(), readOnly);
		// The generator gets this archive as its owner. It is created after the superclass
		// constructor, so containerGenerator is still null if configure runs before this line.
		containerGenerator = new ConfiguredContainerGenerator(benno, this, config.getContainerGenerator(), readOnly);
		
	}
	
    /**
     * Tests whether the document matches this archive.
     *
     * If it matches, the document is handed to the containers of this archive.
     *
     * @param document The document to be added
     * @return The archived document.
     */
	
	@Override
	public ArchivedMailDocument addDocument(MailDocument document) throws NonFailingArchivingException, FailedArchivingException {
		if (doesMatch(document.getMetaData())) {
			ArchivedMailDocument archivedMailDocument = containerGenerator.addDocument(document);
			return archivedMailDocument;
		} else {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("Email \""+ document.toString() +"\" does not match criteria of container\"" 
		    			+ containerGenerator.getArchive().getIdentifier()+"\"");
		    }
		}
		// Only reached from the else branch, since a match returns from inside the if.
		throw new NonFailingArchivingException(document, "Document does not match archiving criteria");
	}

	@Override
	public  RemovedMailDocument removeDocument(MailDocument document, String mode) throws ArchiveException, IOException, FailedArchivingException, NonFailingArchivingException {
		if (doesMatch(document.getMetaData())) {
			// The generator's outcome is not passed up: on success this returns null. A mail that
			// no container takes surfaces as the generator's NonFailingArchivingException.
			containerGenerator.removeDocument(document, mode);
			return null;
		} else {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("Email \""+ document.toString() +"\" does not match criteria of container for remove index entry\""
		    			+ containerGenerator.getArchive().getIdentifier()+"\"");
		    }
		}
		throw new NonFailingArchivingException(document, "Document does not match archiving criteria for remove index entry");
	}

	@Override
	public void addRemoveRepoJournalEntry(MailDocument document) throws NonFailingArchivingException, FailedArchivingException {
		if (doesMatch(document.getMetaData())) {
			containerGenerator.addRemoveRepoJournalEntry(document);
			return;
		} else {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("Email \""+ document.toString() +"\" does not match criteria of container for repolog entry\""
		    			+ containerGenerator.getArchive().getIdentifier()+"\"");
		    }
		}
		throw new NonFailingArchivingException(document, "Document does not match archiving criteria for repolog entry");
	}
	
	/**
     * {@inheritDoc}
     */
    public boolean optimizeIndex() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

	@Override
	public void configure(ContainerArchiveConfig config)
			throws ConfigurationException {
		super.configure(config);
		// The null check covers a configure call made before the constructor has assigned
		// containerGenerator. In that case only the archive's own settings are updated.
		if (containerGenerator != null) {
			containerGenerator.configure(config.getContainerGenerator());
		}
	}

	@Override
    public String toString(){
        return (this.getIdentifier() + " ContainerArchive");
    }

	@Override
	public Directory getIndexPath() {
		throw new UnsupportedOperationException("Not supported here!");
	}

	@Override
	public String getIndexPathString() {
		throw new UnsupportedOperationException("Not supported here!");
	}

	@Override
	public IContainerGenerator getContainerGenerator() {
		return containerGenerator;
	}

	@Override
	public void shutdown() {
		// Shutdown only closes the containers, through the generator.
		containerGenerator.shutdown();
	}

}
