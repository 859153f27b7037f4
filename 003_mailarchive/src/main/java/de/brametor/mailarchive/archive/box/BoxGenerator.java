/*
 * Routes every add and remove request to the box whose name the rotation strategy derives from the
 * current clock date, opening a new box and closing the previous one when that name changes. Which
 * boxes exist, their configurations and their open or closed status live in a BoxGeneratorState.
 * That state is loaded from boxstate.xml in the generator directory at construction or configure,
 * and written back whenever the open box changes. When a box is rotated out, its closing hash is
 * recorded as a journal entry in the box that replaces it. A read-only generator rejects every
 * write operation with a FailedArchivingException.
 */
package de.brametor.mailarchive.archive.box;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.journal.ClosedBoxJournalEntry;
import de.brametor.mailarchive.archive.storage.BoxStorageEngine;
import de.brametor.mailarchive.config.BoxConfig;
import de.brametor.mailarchive.config.BoxEncryption;
import de.brametor.mailarchive.config.BoxGeneratorConfig;
import de.brametor.mailarchive.config.ConfigurationException;
import de.brametor.mailarchive.maildocument.ArchivedMailDocument;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maildocument.RemovedMailDocument;
import de.brametor.mailarchive.maillistener.FailedArchivingException;
import de.brametor.mailarchive.utils.Clock;
import de.brametor.mailarchive.utils.PersistenceUtil;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class BoxGenerator implements IBoxGenerator {
	private final static Logger LOGGER = Logger.getLogger(BoxGenerator.class);
	private final boolean readOnly;
	private final INameIteratorStrategy boxNameIteratorStrategy;
	private final IBoxHolder boxHolder;
	private final BoxGeneratorConfig generatorConfig;
	/**
	 * Its box map is handed to the box on every add and remove, and setState may already pick the
	 * open box from it.
	 */
	private BoxGeneratorState state;
	/**
	 * True while a change to state has not yet reached boxstate.xml; getCurrentBox retries the
	 * save on its next call.
	 */
	private boolean stateUnsaved = false;

	BoxGenerator(IBoxHolder boxHolder, BoxGeneratorConfig config, INameIteratorStrategy boxNameIteratorStrategy,
			boolean readOnly) throws ArchiveException {
		this.boxHolder = boxHolder;
		this.generatorConfig = config;
		this.boxNameIteratorStrategy = boxNameIteratorStrategy;
		this.readOnly = readOnly;
		// Loading here means that a state file with more than one open box makes construction fail
		// with the ArchiveException from checkBoxes.
		this.setState(getBoxGeneratorState(config));
	}

	private static BoxGeneratorState getBoxGeneratorState(BoxGeneratorConfig config) {
		BoxGeneratorState state = null;
		File boxStateFile = new File(config.getDirectory() + File.separator + "boxstate.xml");
		// Read errors are only logged, so a missing, unreadable or unparseable file all end in the
		// empty state created below.
		if (boxStateFile.exists() && boxStateFile.canRead()) {
			try {
				state = PersistenceUtil.readBoxGeneratorState(boxStateFile);
			} catch (Exception ex) {
				LOGGER.error("Error reading boxstate in \"" + boxStateFile.getAbsolutePath() + "\"", ex);
			}

		}
		if (state == null) {
			state = new BoxGeneratorState();
		}
		return state;
	}

	/**
	 * A read-only generator never creates the directory. A failed write is logged as fatal and
	 * thrown as an ArchiveException.
	 */
	private void saveState() throws ArchiveException {
		BoxGeneratorState state = getState();
		if (state != null) {
			File directory = new File(generatorConfig.getDirectory());
			if (!directory.exists()) {
				if (this.readOnly) {
					throw new ArchiveException(getBoxHolder(),
							"Repositorydirectory \"" + directory.getAbsolutePath() + "\" does not exist.");
				}
				if (!directory.mkdirs())
					throw new ArchiveException(getBoxHolder(),
							"Repositorydirectory \"" + directory.getAbsolutePath() + "\" canot be created.");
				// After mkdirs reports success, this check still requires the directory to be
				// present before going on.
				if (!directory.exists())
					throw new ArchiveException(getBoxHolder(),
							"Repositorydirectory \"" + directory.getAbsolutePath() + "\" canot be created.");
			}
			if (!directory.isDirectory()) {
				throw new ArchiveException(getBoxHolder(),
						"Repositorydirectory \"" + directory.getAbsolutePath() + "\" is not a directory.");
			}
			// Write permission is only demanded of a writable generator.
			if (!this.readOnly) {
				if (!directory.canWrite()) {
					throw new ArchiveException(getBoxHolder(),
							"Repositorydirectory \"" + directory.getAbsolutePath() + "\" is not a writeable.");
				}
			}

			File boxStateFile = new File(generatorConfig.getDirectory() + File.separator + "boxstate.xml");
			try {
				BoxGeneratorState.getPersister().write(state, boxStateFile);
			} catch (Exception ex) {
				LOGGER.fatal("Error writing boxstate to \"" + boxStateFile.getAbsolutePath() + "\"", ex);
				throw new ArchiveException(getBoxHolder(),
						"Error writing boxstate to \"" + boxStateFile.getAbsolutePath() + "\"");
			}
		}

	}

	/**
	 * getCurrentBox rotates whenever this name differs from the identifier of the open box.
	 */
	protected String getActualBoxName() {
		return this.boxNameIteratorStrategy.getBoxNameForDate(Clock.getProvider().newDate());
	}

	/**
	 * Synchronized so that concurrent writers share one rotation of the open box. Returns null for
	 * a read-only generator; the public callers reject read-only before calling it.
	 */
	private synchronized IBox getCurrentBox() throws ArchiveException {
		IBox box = null;
		if (this.readOnly == false) {
			String boxName = getActualBoxName();
			IBox actualBox = getState().getActualBox();
			// The open box still matches the current name, so it is reused after first writing any
			// state whose earlier save failed.
			if (actualBox != null && boxName.equals(actualBox.getIdentifier())) {
				if (stateUnsaved) {
					saveState();
					stateUnsaved = false;
				}
				box = actualBox;
			} else {

				// Rotation closes the old box first so its final hash is known, then builds the
				// box for the new name and records the old identifier and hash in the new box's
				// journal.
				IBox oldBox = actualBox;
				String oldHash = null;
				if (oldBox != null) {
					oldHash = oldBox.closeBox();
					box = getBoxByName(boxName);
					ClosedBoxJournalEntry closedBoxEntry = new ClosedBoxJournalEntry(oldBox.getIdentifier(), oldHash);
					box.getJournal().addEntry(closedBoxEntry);
				} else {
					box = getBoxByName(boxName);
				}
				// setActualBox marks the old entry CLOSED and stores the new one as OPEN before
				// the file is written.
				getState().setActualBox(box);
				// The flag is raised before saving so that, if saveState throws, the next call
				// through the same-box branch writes the state again.
				stateUnsaved = true;
				saveState();
				stateUnsaved = false;
			}
		}
		return box;
	}

	private IBox getBoxByName(String boxName) throws ArchiveException {
		// A name already in the state reuses its stored config; any other name gets a new config
		// built from the template. Either way a new BennoBox object is created on each call.
		BoxState boxState = this.state.getBoxes().get(boxName);
		BoxConfig config;
		if (boxState == null) {
			config = createBoxConfig(boxName);
		} else {
			config = boxState.config;
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Using existing box: " + config.getIdentifier());
		}
		return new BennoBox(getBoxHolder(), config, generatorConfig.getDirectory(), isReadOnly());
	}

	private BoxConfig createBoxConfig(String boxName) {
		LOGGER.info("Creating new box: " + boxName);
		// Fields come from the template, except that the storage config is made by
		// BoxStorageEngine for this box name and directory, and the identifier is the box name.
		BoxConfig boxConfigTemplate = generatorConfig.getBoxConfigTemplate();
		BoxConfig boxConfig = new BoxConfig();
		boxConfig.setBoxStorageConfig(
				BoxStorageEngine.createBoxStorage(boxConfigTemplate.getBoxStorageConfig(), boxName, generatorConfig.getDirectory()));
		boxConfig.setCompression(boxConfigTemplate.getCompression());
		boxConfig.setIdentifier(boxName);
		final BoxEncryption encryption = boxConfigTemplate.getEncryption();
		// Encryption settings are copied field by field into a separate BoxEncryption for this
		// box; without template encryption the box gets none.
		if (encryption != null) {
			BoxEncryption boxEncryption = new BoxEncryption();
			boxEncryption.setEngine(encryption.getEngine());
			boxEncryption.setPrivateKeyFile(encryption.getPrivateKeyFile());
			boxEncryption.setPrivateKeyFilePassword(encryption.getPrivateKeyFilePassword());
			boxEncryption.setKeyStoreType(encryption.getKeyStoreType());
			boxEncryption.setKeyPassword(encryption.getKeyPassword());
			boxEncryption.setKeyAlias(encryption.getKeyAlias());
			boxConfig.setEncryption(boxEncryption);
		}
		boxConfig.setJournalConfig(boxConfigTemplate.getJournalConfig());

		boxConfig.setStoragePath(boxConfigTemplate.getStoragePath());
		return boxConfig;

	}

	@Override
	public ArchivedMailDocument addDocument(MailDocument document) throws FailedArchivingException {
		ArchivedMailDocument docid = null;
		if (this.isReadOnly()) {
			throw new FailedArchivingException(document, "BoxGenerator is readonly");
		}
		try {
			IBox box = getCurrentBox();

			// The box receives the whole box map, not only its own entry.
			docid = box.addDocument(document, this.state.getBoxes());
			return docid;

		} catch (ArchiveException ex) {
			throw new FailedArchivingException(document, ex);
		}

	}

	@Override
	public RemovedMailDocument removeDocument(MailDocument document, String mode) throws ArchiveException, FailedArchivingException {
		RemovedMailDocument docid = null;
		// Same flow as addDocument: a read-only generator fails before any box is opened, and
		// ArchiveExceptions are wrapped.
		if (this.isReadOnly()) {
			throw new FailedArchivingException(document, "BoxGenerator is readonly");
		}
		try {
			IBox box = getCurrentBox();

			docid = box.removeDocument(document, this.state.getBoxes(), mode);
			return docid;

		} catch (ArchiveException ex) {
			throw new FailedArchivingException(document, ex);
		}

	}

		/**
		 * Journals a removal in the current box, which may first rotate boxes like any other
		 * write.
		 */
		@Override
		public void addRemoveRepoJournalEntry(MailDocument myDoc) throws FailedArchivingException {
			if (this.isReadOnly()) {
				throw new FailedArchivingException(myDoc, "BoxGenerator is readonly");
			}
			try {
				IBox box = getCurrentBox();
				box.addRemoveRepoJournalEntry(myDoc);
			}

			catch (ArchiveException ex) {
				throw new FailedArchivingException(myDoc, ex);
			}

		}

	public boolean isReadOnly() {
		return readOnly;
	}

	protected Iterator<String> getBoxNameIterator() {
		return this.boxNameIteratorStrategy.getIterator();
	}

	@Override
	public void configure(BoxGeneratorConfig config) throws ConfigurationException {
		try {
			// Reloads and rechecks the state from the given config's directory; the config field
			// set in the constructor is left as it was.
			this.setState(getBoxGeneratorState(config));
		} catch (ArchiveException e) {
			throw new ConfigurationException(getBoxHolder(), e);
		}
	}

	@Override
	public BoxGeneratorConfig getBoxGeneratorConfig() {
		return this.generatorConfig;
	}

	@Override
	public IBox getBox(String boxName) throws ArchiveException {
		return getBoxByName(boxName);
	}

	@Override
	public final IBoxHolder getBoxHolder() {
		return boxHolder;
	}

	@Override
	public BoxGeneratorState getState() {
		return state;
	}

	/**
	 * The state's read-only flag follows the box holder, not this generator's own flag.
	 */
	protected void setState(BoxGeneratorState state) throws ArchiveException {
		this.state = state;
		this.state.setReadOnly(boxHolder.isReadOnly());
		checkBoxes(boxHolder, this.state);
	}

	/**
	 * Makes the box whose entry is OPEN the actual box; a second OPEN entry aborts with an
	 * ArchiveException. Because setActualBox replaces that entry with a new OPEN BoxState, a
	 * loaded box gets a new opened time.
	 */
	private void checkBoxes(IBoxHolder holder, BoxGeneratorState state) throws ArchiveException {
		for (Map.Entry<String, BoxState> entry : state.getBoxes().entrySet()) {
			final BoxState boxState = entry.getValue();
			if (boxState.state == IBox.BOXSTATE.OPEN) {
				if (state.getActualBox() == null) {
					state.setActualBox(getBoxByName(entry.getKey()));
				} else {
					throw new ArchiveException(holder, "Boxgenerator with two open boxes \"" + getActualBoxName() + "\" and \""
							+ entry.getKey() + "\"");
				}
			}
		}

	}

	@Override
	public void shutdown() {
		// Only the box holder is closed; the box state is not saved here.
		this.getBoxHolder().close();

	}

}
