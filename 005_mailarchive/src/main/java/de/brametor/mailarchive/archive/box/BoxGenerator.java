/*
 * Routes each archive write to the box whose name the name strategy derives from the current clock
 * date, and rolls over to a new box when that name changes. The state file "boxstate.xml" in the
 * configured directory records the known boxes and the current one; it is loaded at construction
 * or configure(), checked so that at most one box is OPEN, and rewritten whenever the current box
 * changes. getCurrentBox() is the shared entry point for the add, remove and journal methods, and
 * it is synchronized so a rollover is done by one caller at a time. In read-only mode no current
 * box is opened and every write method fails.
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
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BoxGenerator implements IBoxGenerator {

	private static final Logger LOGGER = LogManager.getLogger(BoxGenerator.class);

	private final boolean readOnly;

	private final INameIteratorStrategy boxNameIteratorStrategy;

	private final IBoxHolder boxHolder;

	private final BoxGeneratorConfig generatorConfig;

	private BoxGeneratorState state;
	/**
	 * Set to true before a save that may throw, so a failed save is retried on the next
	 * getCurrentBox() call.
	 */
	private boolean stateUnsaved = false;

	/**
	 * Fields must be assigned before setState, because checkBoxes calls getBoxByName, which reads
	 * boxHolder, generatorConfig and readOnly.
	 */
	BoxGenerator(IBoxHolder boxHolder, BoxGeneratorConfig config,
			INameIteratorStrategy boxNameIteratorStrategy, boolean readOnly)
			throws ArchiveException {
		super();
		this.boxHolder = boxHolder;
		this.generatorConfig = config;

		this.boxNameIteratorStrategy = boxNameIteratorStrategy;
		this.readOnly = readOnly;
		setState(getBoxGeneratorState(config));
	}

	/**
	 * Never returns null: a missing, unreadable or unparsable state file yields a new empty state,
	 * and read errors are only logged.
	 */
	private static BoxGeneratorState getBoxGeneratorState(
			BoxGeneratorConfig config) {
		BoxGeneratorState state = null;
		File boxStateFile = new File(config.getDirectory() + File.separator
				+ "boxstate.xml");
		if ((boxStateFile.exists() == false) || (boxStateFile.canRead() == false)) {
			// could not read exisiting state
		} else {
			try {
				state = PersistenceUtil.readBoxGeneratorState(boxStateFile);
			} catch (Exception ex) {
				LOGGER.error("Error reading boxstate in \""
						+ boxStateFile.getAbsolutePath() + "\"", ex);
			}
		}
		if (state == null) {
			// initialize empty state.
			state = new BoxGeneratorState();
		}
		return state;
	}

	/**
	 * In read-only mode a missing directory is an error and is never created. A failed write is
	 * logged as fatal and thrown as an ArchiveException.
	 */
	private void saveState() throws ArchiveException {
		// In write mode a missing directory is created first; then it must be a directory and,
		// unless read-only, writable, before the state is written to boxstate.xml.
		BoxGeneratorState state = getState();
		if (state != null) {
			File directory = new File(generatorConfig.getDirectory());
			if (directory.exists() == false) {
				if (readOnly) {
					throw new ArchiveException(getBoxHolder(),
							"Repositorydirectory \""
									+ directory.getAbsolutePath()
									+ "\" does not exist.");
				} else if (directory.mkdirs() == false)
					// try to create and check if possible
					throw new ArchiveException(getBoxHolder(),
							"Repositorydirectory \""
									+ directory.getAbsolutePath()
									+ "\" canot be created.");
				else if (directory.exists() == false) {
					throw new ArchiveException(getBoxHolder(),
							"Repositorydirectory \""
									+ directory.getAbsolutePath()
									+ "\" canot be created.");
				}
			}
			if (directory.isDirectory() == false) {
				throw new ArchiveException(getBoxHolder(),
						"Repositorydirectory \"" + directory.getAbsolutePath()
								+ "\" is not a directory.");
			}
			if (readOnly == false && directory.canWrite() == false) {
				throw new ArchiveException(getBoxHolder(),
						"Repositorydirectory \"" + directory.getAbsolutePath()
								+ "\" is not a writeable.");
			}
			File boxStateFile = new File(generatorConfig.getDirectory()
					+ File.separator + "boxstate.xml");
			try {
				BoxGeneratorState.getPersister().write(state, boxStateFile);
			} catch (Exception ex) {
				LOGGER.fatal("Error writing boxstate to \""
						+ boxStateFile.getAbsolutePath() + "\"", ex);
				throw new ArchiveException(getBoxHolder(),
						"Error writing boxstate to \"" + boxStateFile.getAbsolutePath() + "\"");
			}
		}
	}

	/**
	 * The name depends only on the current date, so the same name keeps returning the same current
	 * box until the strategy maps the date to a new name.
	 */
	protected String getActualBoxName() {
		return boxNameIteratorStrategy.getBoxNameForDate(Clock.getProvider()
				.newDate());
	}

	/**
	 * 
	 * @return the actual open box or null if read only
	 * @throws ArchiveException
	 */
	private synchronized IBox getCurrentBox() throws ArchiveException {
		// Stays null in read-only mode; the write methods reject read-only mode before they get
		// here.
		IBox box = null;
		if (readOnly == false) {
			String boxName = getActualBoxName();
			IBox actualBox = getState().getActualBox();
			// The current box is reused only when its identifier equals the name for today; a
			// pending unsaved state is saved first.
			if (actualBox != null && boxName.equals(actualBox.getIdentifier())) {
				// Still true only if an earlier save threw; the save is retried here.
				if (stateUnsaved) {
					saveState();
					stateUnsaved = false;
				}
				box = actualBox;
			} else {
				IBox oldBox = actualBox;
				// prepare journal entry
				String oldHash = null;
				// On rollover the old box is closed first, and the hash it returns is written as a
				// ClosedBoxJournalEntry into the new box's journal, not the old one's.
				if (oldBox != null) {
					oldHash = oldBox.closeBox();
					box = getBoxByName(boxName);
					// create journal entry about closing box and hash
					box.getJournal().addEntry(
							new ClosedBoxJournalEntry(
									oldBox.getIdentifier(), oldHash));
				} else {
					box = getBoxByName(boxName);					
				}
				getState().setActualBox(box);
				// The flag stays true if saveState throws, so the switch is saved again on the
				// next call.
				stateUnsaved = true;
				saveState();
				stateUnsaved = false;
			}
		}
		return box;
	}

	/**
	 * Known names reuse their stored BoxConfig, and unknown names get a fresh config from the
	 * template. Each call builds a new BennoBox instance.
	 */
	private IBox getBoxByName(String boxName) throws ArchiveException {
		BoxState boxState = state.getBoxes().get(boxName);
		BoxConfig config;
		if (boxState == null) {
			config = createBoxConfig(boxName);
		} else {
			config = boxState.config;
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Using existing box: " + config.getIdentifier());
			}
			try {
				PersistenceUtil.createPersister().write(boxState, OutputStream.nullOutputStream());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The box's read-only flag comes from this generator's readOnly field, not from the box
		// holder.
		return new BennoBox(getBoxHolder(), config, generatorConfig
				.getDirectory(), isReadOnly());
	}

	/**
	 * Builds a per-box config from the template. The storage config is created for this box name
	 * under the generator directory, and the identifier is set to the box name.
	 */
	private BoxConfig createBoxConfig(String boxName) {
		LOGGER.info("Creating new box: " + boxName);
		BoxConfig boxConfigTemplate = generatorConfig.getBoxConfigTemplate();
		BoxConfig boxConfig = new BoxConfig();
		boxConfig.setBoxStorageConfig(BoxStorageEngine.createBoxStorage(
				boxConfigTemplate.getBoxStorageConfig(), boxName,
				generatorConfig.getDirectory()));
		boxConfig.setCompression(boxConfigTemplate.getCompression());
		boxConfig.setIdentifier(boxName);
		BoxEncryption encryption = boxConfigTemplate.getEncryption();
		// Encryption settings are copied field by field into a new BoxEncryption object, so the
		// box config does not hold the template's encryption instance. Without encryption in the
		// template, none is set.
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
	public ArchivedMailDocument addDocument(MailDocument document)
			throws FailedArchivingException {
		// The read-only check comes before getCurrentBox(), which would otherwise return null in
		// read-only mode.
		ArchivedMailDocument docid = null;
		if (isReadOnly()) {
			throw new FailedArchivingException(document,
					"BoxGenerator is readonly");
		}
		try {
			IBox box = getCurrentBox();
			// The state's box map is passed on, so the box can work on the same BoxState entries
			// that saveState persists.
			docid = box.addDocument(document, state.getBoxes());
			return docid;
		} catch (ArchiveException ex) {
			// Failures in the box rollover, the state save or the box itself all surface as
			// FailedArchivingException for this document.
			throw new FailedArchivingException(document, ex);
		}
	}

	@Override
	public RemovedMailDocument removeDocument(MailDocument document) throws ArchiveException, FailedArchivingException {
		RemovedMailDocument docid = null;
		if (isReadOnly()) {
			throw new FailedArchivingException(document,
					"BoxGenerator is readonly");
		}
		try {
			IBox box = getCurrentBox();
			docid = box.removeDocument(document, state.getBoxes());
			return docid;
		} catch (ArchiveException ex) {
			throw new FailedArchivingException(document, ex);
		}
	}

	@Override
	public void addRemoveRepoJournalEntry(RemovedMailDocument document) throws FailedArchivingException {
		if (isReadOnly()) {
			throw new FailedArchivingException(document.getDocument(),
					"BoxGenerator is readonly");
		}
		try {
			// Goes through getCurrentBox(), so this journal entry can also trigger a box rollover.
			IBox box = getCurrentBox();
			box.addRemoveRepoJournalEntry(document);
		} catch (ArchiveException ex) {
			throw new FailedArchivingException(document.getDocument(), ex);
		}
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	protected Iterator<String> getBoxNameIterator() {
		return boxNameIteratorStrategy.getIterator();
	}

	@Override
	public void configure(BoxGeneratorConfig config)
			throws ConfigurationException {
		try {
			// Replaces the state through setState, so the same open-box and driver checks run; the
			// generatorConfig field stays the one passed to the constructor.
			setState(getBoxGeneratorState(config));
		} catch (ArchiveException e) {
			throw new ConfigurationException(getBoxHolder(), e);
		}
	}

	@Override
	public BoxGeneratorConfig getBoxGeneratorConfig() {
		return generatorConfig;
	}

	@Override
	public IBox getBox(String boxName) throws ArchiveException {
		// Works for any name; for an unknown name a template config is built, but the state's box
		// map is not changed.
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

	protected void setState(BoxGeneratorState state)
			throws ArchiveException {
		// The field must be set before checkBoxes, because getBoxByName reads the state's box map
		// from this field. Read-only here comes from the box holder.
		this.state = state;
		this.state.setReadOnly(boxHolder.isReadOnly());
		checkBoxes(boxHolder, this.state);
	}

	private void checkBoxes( IBoxHolder holder, BoxGeneratorState state ) throws ArchiveException {
		// Example: with boxes A (CLOSED) and B (OPEN), B becomes the current box. A second OPEN
		// entry, or an OPEN entry while a current box is already set, raises ArchiveException.
		for ( Map.Entry<String, BoxState> entry : state.getBoxes().entrySet() ) {
			BoxState boxState = entry.getValue();
			if( boxState.state == IBox.BOXSTATE.OPEN ) {
				if( state.getActualBox() == null ) {
					state.setActualBox(getBoxByName(entry.getKey()));	
					// The storage drivers of the restored box and the template are compared
					// case-insensitively, and a mismatch stops startup with a RuntimeException.
					final String boxDriver = state.getActualBox().getBoxConfig().getBoxStorageConfig().getDriver();
					final String containerDriver = getBoxGeneratorConfig().getBoxConfigTemplate().getBoxStorageConfig().getDriver();
					if( !boxDriver.equalsIgnoreCase(containerDriver) ) {
						throw new RuntimeException("Storage backend configuration differs to boxstate configuration, driver mismatch.");
					}
				}
				else {
					throw new ArchiveException(holder, "Boxgenerator with two open boxes \""+getActualBoxName()+"\" and \""+entry.getKey()+"\"");
				}
			}
		}
	}
	
	@Override
	public void shutdown() {
		// Only closes the box holder; the state file is not written here.
		getBoxHolder().close();
	}

}
