/*
 * A container that uses one condition to decide whether a mail belongs to it, writes matching
 * mails through its box generator, and then records them in its own index. The box generator,
 * condition and index are built once in the constructor from the configuration. configure later
 * updates only the box generator and index settings, so the condition, identifier and SCID flag
 * keep their first values. Adding and removing follow the same order: condition test, box
 * generator, then index. The index step is skipped, and an error logged, when the box generator
 * returns null.
 */
package de.brametor.mailarchive.archive.container;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.IArchive;
import de.brametor.mailarchive.archive.box.BoxGeneratorFactory;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.box.IBoxGenerator;
import de.brametor.mailarchive.archive.box.IBoxHolder;
import de.brametor.mailarchive.condition.AbstractCondition;
import de.brametor.mailarchive.condition.ConditionFactory;
import de.brametor.mailarchive.config.BoxGeneratorConfig;
import de.brametor.mailarchive.config.ConditionOrConfig;
import de.brametor.mailarchive.config.ConfigurationException;
import de.brametor.mailarchive.config.ContainerConfig;
import de.brametor.mailarchive.config.ISimpleContainerConfig;
import de.brametor.mailarchive.index.IIndex;
import de.brametor.mailarchive.maildocument.ArchivedMailDocument;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maildocument.MailMetaData;
import de.brametor.mailarchive.maildocument.RemovedMailDocument;
import de.brametor.mailarchive.maillistener.FailedArchivingException;
import de.brametor.mailarchive.maillistener.NonFailingArchivingException;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.Version;

/**
 * Abstraction of Mailbox-like data structure.
 * 
 * All Mails checked for matching the
 * {@link de.brametor.mailarchive.condition.AbstractCondition} of this
 * Container are stored in it.
 * 
 */
public class SimpleContainer implements IBoxHolder, IContainer {

	private final Logger LOGGER = Logger.getLogger(SimpleContainer.class);
	private final IBoxGenerator boxGenerator;
	private final IIndex index;
	private final String identifier;
	private final IArchive archive;
	private AbstractCondition condition;
	private final boolean readOnly;
	private final boolean isScidActive;

	public SimpleContainer(Benno benno, IArchive archive,
			ISimpleContainerConfig config, boolean readOnly)
			throws ArchiveException, IOException {
		this.readOnly = readOnly;
		this.boxGenerator = this.getBoxGenerator(archive,
				config.getBoxGenerator(), readOnly);
		this.archive = archive;
		this.condition = this.getCondition(config.getCondition());
		this.identifier = config.getIdentifier();
		this.isScidActive = config.isScidActive();
		// The index is built last and receives this container as its box holder; at that point
		// every other field is already assigned.
		this.index = IndexFactory.createIndex(benno, config.getIndex(), this,
				readOnly);
	}

	private AbstractCondition getCondition(ConditionOrConfig config) {
		return ConditionFactory.createCondition(config);
	}

	private IBoxGenerator getBoxGenerator(IArchive archive,
			BoxGeneratorConfig iBoxGeneratorConfig, boolean readOnly)
			throws ArchiveException {
		return BoxGeneratorFactory.createBoxGenerator(archive,
				iBoxGeneratorConfig, readOnly);
	}

	public String getIdentifier() {
		return this.identifier;
	}

	public IBoxGenerator getBoxGenerator() {
		return this.boxGenerator;
	}

	public final boolean doesMatch(MailMetaData metaData) {
		return this.condition.matches(metaData);
	}

	public final boolean isReadOnly() {
		return this.readOnly;
	}

	public String getState() {
		// Returns the suffix ", readonly" for appending to a display string, or the empty string
		// for a writable container.
		return isReadOnly() ? ", readonly" : "";
	}

	public final IArchive getArchive() {
		return this.archive;
	}

	/**
	 * Returns itself, as the container behind this box holder.
	 */
	public final IContainer getContainer() {
		return this;
	}

	public IIndex getIndex() {
		return this.index;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean optimizeIndex() {
		return this.getIndex().optimize();
	}

	public void configure(ContainerConfig container)
			throws ConfigurationException {
		if (container instanceof ISimpleContainerConfig) {
			ISimpleContainerConfig containerConfig = (ISimpleContainerConfig) container;
			// The box generator is reconfigured before the index, so if it throws, the index keeps
			// its old settings. A configuration of any other type is rejected with a
			// ConfigurationException that names this container.
			this.boxGenerator.configure(containerConfig.getBoxGenerator());
			this.index.configure(containerConfig.getIndex());
		} else {
			throw new ConfigurationException(this,
					"wrong type of configuration for container "
							+ this.getIdentifier());
		}
	}

	@Override
	public boolean addRemoveRepoJournalEntry(MailDocument document)
			throws FailedArchivingException {
		// Non-matching mails are silently skipped and the result is true either way, so callers
		// cannot tell whether a journal entry was written.
		if (doesMatch(document.getMetaData())) {
			boxGenerator.addRemoveRepoJournalEntry(document);
		}
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Directory getIndexPath() {
		return this.getIndex().getDirectory();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getIndexPathString() {
		return this.getIndex().getIndexPathString();
	}

	/**
	 * Tests the {@link de.brametor.mailarchive.condition.AbstractCondition}
	 * of this Container whether the document matches.
	 * 
	 * If the condition matches, the document is stored by the box generator
	 * and added to the index.
	 * 
	 * @param document
	 *            The document to be added
	 * @return The archived document, or null if storing failed.
	 */
	@Override
	public ArchivedMailDocument addDocument(MailDocument document)
			throws FailedArchivingException, NonFailingArchivingException {
		if (this.doesMatch(document.getMetaData())) {
			ArchivedMailDocument archivedMailDocument = this.boxGenerator
					.addDocument(document);
			// A null result means the box generator did not store the mail. The method then
			// returns null instead of throwing. If this container is the last one the generator
			// visits without an exception, the generator reports that no container matched.
			if (archivedMailDocument != null) {
				this.getIndex().addDocument(archivedMailDocument);
			} else {
				LOGGER.error("Document not (re-added) to index, please see preceeding errors for cause: " + document.getMetaData().getHashHex());
			}
			return archivedMailDocument;
		} else {
			// A mail outside the condition is signalled by an exception, not by null, and the
			// generator takes that exception as "try the next container".
			throw new NonFailingArchivingException(document,
					"Document does not match archiving criteria");
		}

	}

	public RemovedMailDocument removeDocument(MailDocument document, String mode)
			throws ArchiveException, FailedArchivingException, IOException,
			NonFailingArchivingException {
		RemovedMailDocument removedMailDocument = null;
		if (this.doesMatch(document.getMetaData())) {
			removedMailDocument = this.boxGenerator.removeDocument(document,
					mode);
			if (removedMailDocument != null) {
				// The index removal uses the document returned by the box generator, and the same
				// mode string is passed to both.
				this.getIndex().removeDocument(removedMailDocument, mode);
			} else {
				LOGGER.error("Document not removed from index, please see preceeding errors for cause: " + document.getMetaData().getHashHex());
			}
			return removedMailDocument;
		} else {
			throw new NonFailingArchivingException(document,
					"Document does not match archiving criteria");
		}
	}

	public void close() {
		// Closing releases only the index; the box generator is not closed here.
		this.getIndex().close();
	}

	@Override
	public String toString() {
		return this.getIdentifier() + " SimpleContainer";
	}

	public IBox getBox(String boxName) throws ArchiveException {
		return this.boxGenerator.getBox(boxName);
	}

	public Version getIndexVersion() {
		return this.getIndex().getVersion();
	}

	public boolean isScidActive() {
		// True when the configuration enables SCID. The generator then skips, for this container,
		// any mail whose SCID is empty.
		return isScidActive;
	}

}
