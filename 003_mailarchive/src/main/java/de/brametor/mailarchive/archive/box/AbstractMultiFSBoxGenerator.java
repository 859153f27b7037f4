/*
 * Stores mail documents in a series of filesystem boxes, one per time period, each named by
 * formatting a date with the subclass's format. Writes go through getCurrentBox. When the name for
 * the clock's current date differs from the state's actual box, it closes the old box, opens the
 * new one, journals the close and saves the state to boxstate.xml in the configured directory.
 * Lookups walk box names backwards from the current period through the name iterator. The saved
 * state is read back at construction and by configure, so a restart resumes with the same actual
 * box.
 */
package de.brametor.mailarchive.archive.box;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.journal.ClosedBoxJournalEntry;
import de.brametor.mailarchive.config.AbstractFSBoxConfig;
import de.brametor.mailarchive.config.ConfigurationException;
import de.brametor.mailarchive.config.IBoxConfig;
import de.brametor.mailarchive.config.IBoxGeneratorConfig;
import de.brametor.mailarchive.config.IFSBoxConfig;
import de.brametor.mailarchive.config.IFSBoxGeneratorConfig;
import de.brametor.mailarchive.maildocument.DocumentId;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maillistener.DocumentAlreadyArchivedException;
import de.brametor.mailarchive.maillistener.FailedArchivingException;
import de.brametor.mailarchive.maillistener.NonFailingArchivingException;
import de.brametor.mailarchive.utils.Clock;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DurationFieldType;
import org.joda.time.LocalDate;

public abstract class AbstractMultiFSBoxGenerator extends
		AbstractBoxGenerator {

	private static final Logger LOGGER = Logger
			.getLogger(AbstractMultiFSBoxGenerator.class);

	/**
	 * When set, no box is opened or rotated for writing: getCurrentBox returns null, addDocument
	 * refuses, and saveState reports a missing directory instead of creating it.
	 */
	private final boolean readOnly;
	/**
	 * Number of periodType units each step of the name iterator goes back, so 3 with months steps
	 * back a quarter at a time.
	 */
	private final int periodMultiplier;
	private final DurationFieldType periodType;
	private final DateFormat dateFormat;

	public AbstractMultiFSBoxGenerator(IBoxHolder boxHolder,
			final IFSBoxGeneratorConfig config,
			final DurationFieldType periodType, final int periodMultiplier,
			final DateFormat dateFormat, final boolean readOnly)
			throws ArchiveException {
		super(boxHolder, getBoxGeneratorState(config));
		this.periodType = periodType;
		this.periodMultiplier = periodMultiplier;
		this.readOnly = readOnly;
		this.dateFormat = dateFormat;
	}

	/**
	 * Prefers the state saved in boxstate.xml under the box directory. A missing or unreadable
	 * file, or a read error that is only logged, yields a fresh state built from the box config,
	 * so a bad state file never stops construction.
	 */
	private static BoxGeneratorState getBoxGeneratorState(
			final IFSBoxGeneratorConfig config) {
		BoxGeneratorState state = null;
		// load from saved state if being not new
		File boxStateFile = new File(config.getBox().getDirectory()
				+ File.separator + "boxstate.xml");
		if (boxStateFile.exists() && boxStateFile.canRead()) {
			try {
				state = BoxGeneratorState.getPersister().read(
						BoxGeneratorState.class, boxStateFile);
			} catch (Exception ex) {
				LOGGER.error("Error reading boxstate in \""
						+ boxStateFile.getAbsolutePath() + "\"", ex);
			}
		}
		if (state == null) {
			state = new BoxGeneratorState(config.getBox());
		}

		return state;
	}

	protected void saveState() throws ArchiveException {
		BoxGeneratorState state = getState();
		if (state != null) {
			// The cast relies on the state's config being a filesystem box config, as the state is
			// only built from one here.
			AbstractFSBoxConfig config = ((AbstractFSBoxConfig) state
					.getConfig());
			// check if directory exists
			File directory = new File(config.directory);
			// In read-only mode a missing directory is an error, because creating it would be a
			// write.
			if (!directory.exists()) {
				if (this.readOnly) {
					throw new ArchiveException(getBoxHolder(),
							"Repositorydirectory \""
									+ directory.getAbsolutePath()
									+ "\" does not exist.");
				} else {
					if (directory.mkdirs()) {
						if (!directory.exists()) {
							throw new ArchiveException(getBoxHolder(),
									"Repositorydirectory \""
											+ directory.getAbsolutePath()
											+ "\" canot be created.");
						}
					} else {
						throw new ArchiveException(getBoxHolder(),
								"Repositorydirectory \""
										+ directory.getAbsolutePath()
										+ "\" canot be created.");
					}
				}
			}
			if (!directory.isDirectory()) {
				throw new ArchiveException(getBoxHolder(),
						"Repositorydirectory \"" + directory.getAbsolutePath()
								+ "\" is not a directory.");
			}
			// Writability matters only when the generator will write; a read-only generator
			// accepts a read-only directory.
			if (!this.readOnly && !directory.canWrite()) {
				throw new ArchiveException(getBoxHolder(),
						"Repositorydirectory \"" + directory.getAbsolutePath()
								+ "\" is not a writeable.");
			}
			File boxStateFile = new File(config.directory + File.separator
					+ "boxstate.xml");
			// A failed write is logged as fatal but not thrown, so the caller goes on with only
			// the in-memory state updated.
			try {
				BoxGeneratorState.getPersister().write(state, boxStateFile);
			} catch (Exception ex) {
				LOGGER.fatal(
						"Error writing boxstate to \""
								+ boxStateFile.getAbsolutePath() + "\"", ex);
			}
		}
	}

	protected String getBoxNameForDate(Date date) {
		return this.dateFormat.format(date);
	}

	protected String getActualBoxName() {
		return getBoxNameForDate(Clock.getProvider().newDate());
	}

	/**
	 * Synchronized so that concurrent callers cannot both close the old box and open a new one.
	 * For example, with a monthly generator whose state holds last month's box, the first call in
	 * a new month closes that box and opens the box named for the new month. It then records the
	 * old identifier and the hash from closeBox in the new box's journal and saves the state.
	 */
	private synchronized IBox getCurrentBox() throws ArchiveException {
		IBox box = null;
		if (!this.readOnly) {
			String boxName = getActualBoxName();
			if (boxName.equals(getState().getActualBoxName())) {
				box = getState().getActualBox();
			} else {
				IBox oldBox = getState().getActualBox();
				String oldHash = null;
				// A fresh state has no previous box, so nothing is closed or journaled.
				if (oldBox != null) {
					oldHash = oldBox.closeBox();
					box = getBoxByName(boxName);
					// closeBox must run before this because the hash it returns is what the entry
					// records.
					box.getJournal().addEntry(
							new ClosedBoxJournalEntry(oldBox.getIdentifier(),
									oldHash));
				} else {
					box = getBoxByName(boxName);
				}
				getState().setActualBox(box);
				// Persisting right after the switch lets a restart pick up the new box through
				// getBoxGeneratorState.
				saveState();
			}
		}
		return box;
	}

	private IBox getBoxByName(final String boxName) throws ArchiveException {
		return getBox((AbstractFSBoxConfig) getState().getConfig(),
				getBoxHolder(), boxName, isReadOnly());
	}

	/**
	 * Builds only the HEX_BENNO box type. Any other type, or a config that is not a filesystem
	 * one, yields null.
	 */
	public IBox getBox(final IBoxConfig boxConfig, final IBoxHolder boxHolder,
			String identifier, boolean readOnly) throws ArchiveException {
		IBox box = null;
		if (boxConfig instanceof IFSBoxConfig) {
			IFSBoxConfig fsBoxConfig = (IFSBoxConfig) boxConfig;
			switch (fsBoxConfig.getFSBoxType()) {
			case HEX_BENNO:
				box = new FSHexBennoBox(boxHolder, fsBoxConfig, identifier,
						readOnly);
				break;
			default:
				// wrong config
			}
		}
		return box;
	}

	@Override
	public DocumentId addDocument(MailDocument document) throws FailedArchivingException,
			NonFailingArchivingException, DocumentAlreadyArchivedException {
		DocumentId docid = null;
		if (isReadOnly()) {
			throw new FailedArchivingException(document,
					"BoxGenerator is readonly");
		}
		// The duplicate check searches the existing boxes (see getDocument) before the current box
		// is fetched or rotated.
		DocumentId existingDocument = getDocument(document);
		if (existingDocument != null) {
			throw new DocumentAlreadyArchivedException(document);
		}
		try {
			IBox box = getCurrentBox();
			docid = box.addDocument(document);
			// Records in the id which box holds the document.
			docid.setInternalId(box.getIdentifier());
		} catch (ArchiveException ex) {
			throw new FailedArchivingException(document, ex);
		}
		return docid;
	}

	@Override
	public DocumentId getDocument(MailDocument document) {
		DocumentId docid = null;
		// The name iterator never ends, so the loop stops only on a hit or at the first name whose
		// box neither exists nor is the current box. Boxes older than such a gap are not searched,
		// and an ArchiveException for one name is swallowed before moving on to the next, older
		// name.
		Iterator<String> boxNameIterator = getBoxNameIterator();
		while (boxNameIterator.hasNext()) {
			try {
				// getCurrentBox is evaluated only when exists() is false, so the current period's
				// box is still searched before it exists on disk. That call can rotate to a new
				// box as a side effect.
				IBox box = getBoxByName(boxNameIterator.next());
				// a read-only generator has no current box
				if (box.exists()
						|| (!this.readOnly && box.getIdentifier().equals(
								getCurrentBox().getIdentifier()))) {
					docid = box.getDocument(document);
					if (docid != null) {
						docid.setInternalId(box.getIdentifier());
						break;
					}
				} else {
					break;
				}
			} catch (ArchiveException ex) {
				// ignore
			}
		}
		return docid;
	}

	public boolean isReadOnly() {
		return this.readOnly;
	}

	/**
	 * Returns an endless sequence of box names, newest first. The first next() formats the clock's
	 * current local date, and each later call moves back periodMultiplier units of periodType, so
	 * a monthly generator yields this month, then the one before, and so on. hasNext is always
	 * true, so callers must break out themselves; remove is unsupported.
	 */
	protected Iterator<String> getBoxNameIterator() {
		DateTime date = Clock.getProvider().newJodaDateTime();
		date.withFieldAdded(this.periodType, -1);
		return new Iterator<String>() {

			private LocalDate current;

			@Override
			public boolean hasNext() {
				return true;
			}

			@Override
			public String next() {
				if (this.current == null) {
					this.current = Clock.getProvider().newLocalDate();
				} else {
					this.current = this.current
							.withFieldAdded(
									AbstractMultiFSBoxGenerator.this.periodType,
									AbstractMultiFSBoxGenerator.this.periodMultiplier * -1);
				}
				return getBoxNameForDate(current.toDate());
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	@Override
	public void configure(IBoxGeneratorConfig config)
			throws ConfigurationException {
		// Reloads the state from the new config's directory the same way the constructor does. The
		// period type, multiplier, format and read-only flag stay as constructed.
		if (config instanceof IFSBoxGeneratorConfig) {
			IFSBoxGeneratorConfig generatorConfig = (IFSBoxGeneratorConfig) config;
			try {
				setState(getBoxGeneratorState(generatorConfig));
			} catch (ArchiveException e) {
				throw new ConfigurationException(getBoxHolder(), e);
			}
		} else {
			throw new ConfigurationException(getBoxHolder(),
					"wrong configuration for " + getActualBoxName());
		}

	}
}
