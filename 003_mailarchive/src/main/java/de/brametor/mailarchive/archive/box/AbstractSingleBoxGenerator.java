/*
 * Keeps every document in one filesystem box with no time-based rotation. The constructor and
 * configure both create a new box and register it as the state's actual box. addDocument and
 * getDocument pass straight to that box, with no read-only or duplicate check of their own.
 */
package de.brametor.mailarchive.archive.box;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.config.ConfigurationException;
import de.brametor.mailarchive.config.IBoxGeneratorConfig;
import de.brametor.mailarchive.config.IFSBoxConfig;
import de.brametor.mailarchive.config.ISingleFSBoxGeneratorConfig;
import de.brametor.mailarchive.maildocument.DocumentId;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maillistener.DocumentAlreadyArchivedException;
import de.brametor.mailarchive.maillistener.FailedArchivingException;
import de.brametor.mailarchive.maillistener.NonFailingArchivingException;

import org.apache.log4j.Logger;

public abstract class AbstractSingleBoxGenerator extends AbstractBoxGenerator {

	private final Logger logger = Logger.getLogger(AbstractSingleBoxGenerator.class);

	/**
	 * configure replaces this, and the box built by the constructor is then dropped.
	 */
	private IBox box;

	public AbstractSingleBoxGenerator(final IBoxHolder boxHolder,
			final ISingleFSBoxGeneratorConfig config, final boolean readOnly)
			throws ArchiveException {
		super(boxHolder, new BoxGeneratorState(config.getBox()));
		this.box = getBox(config.getBox(), boxHolder, readOnly);
	}

	/**
	 * Built without an identifier, unlike the boxes of the period generators. It is stored in the
	 * state as well as returned, so the field and the state name the same box.
	 */
	private IBox getBox(IFSBoxConfig boxConfig, IBoxHolder boxHolder,
			boolean readOnly) throws ArchiveException {
		IBox box = new FSHexBennoBox(boxHolder, boxConfig, readOnly);
		getState().setActualBox(box);
		return box;
	}

	@Override
	public DocumentId addDocument(final MailDocument document) throws FailedArchivingException,
			NonFailingArchivingException, DocumentAlreadyArchivedException {
		return this.box.addDocument(document);
	}

	@Override
	public DocumentId getDocument(final MailDocument document) {
		return this.box.getDocument(document);
	}

	@Override
	public void configure(IBoxGeneratorConfig config) throws ConfigurationException {
		if (config instanceof ISingleFSBoxGeneratorConfig){
			ISingleFSBoxGeneratorConfig boxGeneratorConfig = (ISingleFSBoxGeneratorConfig) config;
			try {
				// The state is replaced before the box, so a failing setState leaves the old box
				// in place.
				setState(new BoxGeneratorState(boxGeneratorConfig.getBox()));
			} catch (ArchiveException e) {
				throw new ConfigurationException(getBoxHolder(), e);
			}
			try {
				// The read-only flag now comes from the box holder, not from the constructor
				// argument.
				this.box = getBox(boxGeneratorConfig.getBox(), getBoxHolder(), getBoxHolder().isReadOnly());
			} catch (ArchiveException e) {
				throw new ConfigurationException(getBoxHolder(), e);
			}
		} else {
			throw new ConfigurationException(getBoxHolder(), "wrong configuration in box generator");
		}
	}
}
