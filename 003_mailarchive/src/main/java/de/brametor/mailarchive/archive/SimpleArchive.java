/*
 * Archives mail documents that pass this archive's matching criteria. Each accepted document is
 * stored through one box generator, and its id is then added to the single index from the
 * superclass. A document the generator reports as already archived is not stored again. It is
 * still indexed, under an id rebuilt from the generator's box holder and the mail carried by the
 * exception. Shutdown is passed on to the box generator.
 */
package de.brametor.mailarchive.archive;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.box.BoxGeneratorFactory;
import de.brametor.mailarchive.archive.box.IBoxGenerator;
import de.brametor.mailarchive.config.IArchiveConfig;
import de.brametor.mailarchive.config.ISimpleArchiveConfig;
import de.brametor.mailarchive.maildocument.DocumentId;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maillistener.DocumentAlreadyArchivedException;
import de.brametor.mailarchive.maillistener.FailedArchivingException;
import de.brametor.mailarchive.maillistener.NonFailingArchivingException;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.lucene.store.Directory;

/**
 * Archive with a single index whose documents are stored through one box
 * generator.
 */
public class SimpleArchive extends AbstractSingleIndexArchive {

	private static final Logger LOGGER = Logger
			.getLogger(SimpleArchive.class);

	/**
	 * Assigned in the constructor and used by addDocument and shutdown.
	 */
	private IBoxGenerator boxGenerator = null;

	public SimpleArchive(Benno benno, ISimpleArchiveConfig archiveConfig,
			boolean runtime) throws ArchiveException, IOException {
		super(benno, archiveConfig, archiveConfig.getIndex(), archiveConfig.getIdentifier(),runtime);
		// The factory receives this archive itself and the runtime flag unchanged, after the
		// superclass constructor has run with the config's index and identifier.
		boxGenerator = BoxGeneratorFactory.createBoxGenerator(this,
				archiveConfig.getBoxGenerator(),runtime);
	}

	@Override
	public DocumentId addDocument(MailDocument document)
			throws FailedArchivingException, NonFailingArchivingException {
		DocumentId documentId = null;
		// A document failing doesMatch is neither stored nor indexed; it is rejected with a
		// NonFailingArchivingException.
		if (doesMatch(document.getMetaData())) {
			try {
				// A DocumentAlreadyArchivedException is caught below, so a duplicate still reaches
				// the index instead of aborting the call.
				documentId = boxGenerator.addDocument(document);
			} catch (DocumentAlreadyArchivedException e) {
				// The id of the stored copy is built from the holder and the mail only.
				documentId = new DocumentId(boxGenerator.getBoxHolder(), e.getMail());
				LOGGER.warn("Document is already archived and will only be reindexed: "
								+ documentId.getFullDocumentId());
			}
			// add it to the index, even if it was already archived
			getIndex().addDocument(documentId);
		} else
			throw new NonFailingArchivingException(document,
					"Document does not match archiving criteria"); 
		// The guard skips building the message string when debug logging is off.
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("Store email as "
					+ documentId.getFullDocumentId());
		return documentId;
	}

	@Override
	public void close() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void configure(IArchiveConfig config) {
	}

	@Override
	public String toString() {
		return getIdentifier() + " SimpleArchive";
	}

	@Override
	public Directory getIndexPath() {
		throw new UnsupportedOperationException("Not supported here.");
	}

	@Override
	public void shutdown() {
		boxGenerator.shutdown();
	}

}
