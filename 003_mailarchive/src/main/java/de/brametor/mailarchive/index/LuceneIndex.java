package de.brametor.mailarchive.index;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.IBoxHolder;
import de.brametor.mailarchive.config.ConfigurationException;
import de.brametor.mailarchive.config.IIndexConfig;
import de.brametor.mailarchive.config.LuceneIndexConfig;
import de.brametor.mailarchive.maildocument.ArchivedMailDocument;
import de.brametor.mailarchive.maildocument.DocumentListener;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maildocument.RemovedMailDocument;
import de.brametor.mailarchive.maillistener.FailedArchivingException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import org.apache.log4j.Logger;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * Lucenespecific archivefeatures against an Lucene index.
 *
 */
public class LuceneIndex extends AbstractIndex {

	private static final Logger LOGGER = Logger.getLogger(LuceneIndex.class);
	private final Benno benno;
	private final String directoryPath;
	private boolean debugEnabled = LOGGER.isDebugEnabled();
	/**
	 * Used when no version is given. LuceneIndexConfig uses it as its default too.
	 */
	public static final Version STANDARDVERSION = Version.LUCENE_33;
	private final boolean readOnly;
	private final Version version;

	private final Integer indexTimeout;

	/**
	 * Contains IndexWriter and IndexRead which may intrude with each other
	 */
	private LuceneIndexWriter LuceneIndexWriter;

	/**
	 * The current directory to be used in the index.
	 */
	private Directory directory;

	/**
	 * Default constructor for a new lucene index.
	 * Archive version 3.3
	 * Index is readonly
	 *
	 * @param benno Instance of the corresponding Benno object
	 * @param boxHolder Parent object.
	 * @param directory Directory where the index is stored.
	 *
	 * @throws ArchiveException Error during archiving this email.
	 * @throws IOException Messages cannot be read.
	 */
	public LuceneIndex(
			Benno benno, IBoxHolder boxHolder, String directory)
			throws ArchiveException, IOException {
		// Opens the index read-only with a timeout of 120. No index writer is created in this
		// mode.
		this(benno, boxHolder, directory, true, 120);
	}

	/**
	 * Opens an existing index with the basic version 3.3
	 *
	 * @param benno Instance of the corresponding Benno object
	 * @param boxHolder Parent object.
	 * @param directory Directory where the index is stored on disk.
	 * @param readOnly Is the index open for modification?
	 * @param indexTimeout Lucene timeout before the index is flushed to disk.
	 *
	 * @throws ArchiveException Error during archiving this email.
	 * @throws IOException Messages cannot be read.
	 */
	public LuceneIndex(
			Benno benno,
			IBoxHolder boxHolder, String directory,
			boolean readOnly, Integer indexTimeout)
			throws ArchiveException, IOException {
		// Converts the path string to a File and uses STANDARDVERSION.
		this(benno, boxHolder, new File(directory), STANDARDVERSION, readOnly, indexTimeout);
	}

	/**
	 * Opens an existing lucene index file with the version 3.3
	 *
	 * @param benno Instance of the corresponding Benno object
	 * @param boxHolder Parent object
	 * @param directory Directory object where the index is stored on disk.
	 * @param readOnly Is the index open for modification?
	 * @param indexTimeout Lucene timeout before the index is flushed to disk.
	 *
	 * @throws ArchiveException Error during archiving this email.
	 * @throws IOException Messages cannot be read.
	 */
	public LuceneIndex(
			Benno benno, IBoxHolder boxHolder,
			File directory, boolean readOnly, Integer indexTimeout)
			throws ArchiveException, IOException {
		this(benno, boxHolder, directory, STANDARDVERSION, readOnly, indexTimeout);
	}

	/**
	 * Opens an existing lucene index file with the specified version.
	 *
	 * @param benno Instance of the corresponding Benno object
	 * @param boxHolder Parent object
	 * @param directory Directory object where the index is stored on disk.
	 * @param version Version of the Lucene index.
	 * @param readOnly Is the index open for modification?
	 * @param indexTimeout Lucene timeout before the index is flushed to disk.
	 *
	 * @throws ArchiveException Error during archiving this email.
	 * @throws IOException Messages cannot be read.
	 */
	public LuceneIndex(
			Benno benno, IBoxHolder boxHolder,
			File directory, Version version, boolean readOnly, Integer indexTimeout)
			throws ArchiveException, IOException {
		super(boxHolder);
		this.benno = benno;
		// Keeps the path string as given. getIndexPathString returns it, and configure compares
		// against it.
		this.directoryPath = directory.getPath();
		this.version = version;
		this.readOnly = readOnly;
		this.indexTimeout = indexTimeout;
		// Must run last: initIndexWriter reads readOnly, version and indexTimeout, so these have
		// to be set before it.
		initIndexWriter(directory);
	}

	public LuceneIndex(
			Benno benno, IBoxHolder boxHolder, LuceneIndexConfig config)
			throws ArchiveException, IOException {
		// Read-only comes from the box holder, not from the index config.
		this(benno, boxHolder, new File(config.directory), config.version,
			boxHolder.isReadOnly(), config.indexTimeout);
	}

	/**
	 * Validates the directory, opens it, and creates a writer when the index is writable. Every
	 * failure is logged as fatal and thrown as a RuntimeException. The directory field is still
	 * unset at this point, so getIdentifier in these messages shows only the version, e.g.
	 * "LuceneIndex LUCENE_33".
	 */
	private void initIndexWriter(File directory)
			throws ArchiveException, IOException {
		// Creates missing directories including their parents. If mkdirs fails, construction stops
		// here.
		if (!directory.exists() && !directory.mkdirs()) {
			LOGGER.fatal("Luceneindexdirectory cannot be created. ("
				+ getIdentifier() + "): \""
				+ directory.getAbsolutePath() + "\"");
			throw new RuntimeException(
				"Luceneindexdirectory cannot be created. ("
				+ getIdentifier() + "): \""
				+ directory.getAbsolutePath() + "\"");
		}
		if (!directory.exists()) {
			LOGGER.fatal("Luceneindexdirectory cannot be created. ("
				+ getIdentifier() + "): \""
				+ directory.getAbsolutePath() + "\"");
			throw new RuntimeException(
				"Luceneindexdirectory cannot be created. ("
				+ getIdentifier() + "): \""
				+ directory.getAbsolutePath() + "\"");
		}
		// An existing plain file at this path fails here.
		if (!directory.isDirectory()) {
			LOGGER.fatal("Luceneindexdirectory is not a directory. ("
				+ getIdentifier() + "): \""
				+ directory.getAbsolutePath() + "\"");
			throw new RuntimeException(
				"Luceneindexdirectory is not a directory. ("
				+ getIdentifier() + "): \""
				+ directory.getAbsolutePath() + "\"");
		}
		if (!directory.canRead()) {
			LOGGER.fatal("Luceneindexdirectory cannot be read. ("
				+ getIdentifier() + "): \""
				+ directory.getAbsolutePath() + "\"");
			throw new RuntimeException(
				"Luceneindexdirectory cannot be read. ("
				+ getIdentifier() + "): \""
				+ directory.getAbsolutePath() + "\"");
		}
		// Write access is needed only when a writer will be opened. The user name is logged to
		// help fix permissions.
		if (!readOnly && !directory.canWrite()) {
			String username = System.getProperty("user.name");
			LOGGER.fatal("Luceneindexdirectory is not a writeable for user "
				+ username + ". ("
				+ getIdentifier() + "): \""
				+ directory.getAbsolutePath() + "\"");
			throw new RuntimeException(
				"Luceneindexdirectory is not a writeable for user "
				+ username + ". ("
				+ getIdentifier() + "): \""
				+ directory.getAbsolutePath() + "\"");
		}
		try {
			this.directory = FSDirectory.open(directory);
		} catch (IOException ex) {
			LOGGER.fatal("Directory cannot be opened ("
				+ getIdentifier() + "): \""
				+ directory.getAbsolutePath() + "\"");
			throw new RuntimeException(
				"Directory cannot be opened  ("
				+ getIdentifier() + "): \""
				+ directory.getAbsolutePath() + "\"");
		}

		// Only writable indexes get a writer. Read-only indexes leave it null.
		if (!readOnly) {
			LuceneIndexWriter = new LuceneIndexWriter(
				this, this.directory, version, indexTimeout);
		}
	}

	@Override
	public IIndexConfig getConfig() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Has to be closed after work!
	 */
	public void closeIndexWriter()
			throws CorruptIndexException, IOException {
		// Precondition: the index is writable, because read-only indexes have no writer.
		LuceneIndexWriter.close();
	}

	/**
	 * Returns information what Lucene index this is. (e.g. version/directory)
	 */
	@Override
	public String getIdentifier() {
		// Example result: LuceneIndex LUCENE_33: "<directory>". The quoted directory part is
		// missing until initIndexWriter has opened the directory.
		StringBuilder idString = new StringBuilder("LuceneIndex ");
		if (version == null)
			idString.append("versionless");
		else
			idString.append(version.toString());
		if (directory != null)
			idString.append(": \"").append(directory.toString()).append("\"");

		return idString.toString();
	}

	/**
	 * Add {@link ObservedDocument} to Index
	 *
	 * @param mailId MessageId of the mail to be archived.
	 *
	 * @throws FailedArchivingException Error during archiving this email.
	 */
	@Override
	public void addDocument(final ArchivedMailDocument mailId)
			throws FailedArchivingException {

		// The Lucene document is built first. It carries the listener that reports progress back
		// to the mail.
		ObservedDocument document
			= LuceneUtils.createLuceneDocument(benno, mailId);
		// Forwards indexing success and failure to the mail. Removal callbacks are ignored on this
		// path.
		DocumentListener mailStatusListener = new DocumentListener() {
			@Override
			public void indexingFinished() {
				mailId.getDocument().indexingFinished();
			}

			@Override
			public void removingFinished() {}

			@Override
			public void indexingError(Exception ex) {
				mailId.getDocument().indexingError(ex);
			}
		};
		// The listener must be attached before the document is handed to the writer.
		document.addDocumentListener(mailStatusListener);
		addDocument(document, mailId.getDocument());
	}

	/**
	 * Add the observed Lucene document to the index.
	 *
	 * @param document Lucene Document to be archived.
	 * @param mail Mail the document belongs to.
	 *
	 * @throws FailedArchivingException Error during archiving this email.
	 */
	private void addDocument(
			ObservedDocument document, MailDocument mail)
			throws FailedArchivingException {
		// Any exception from the writer, including runtime ones, becomes a
		// FailedArchivingException for this mail.
		try {
			LuceneIndexWriter.addDocument(document);
		} catch (Exception ex) {
			LOGGER.fatal("Cannot index message "
				+ "\"" + mail.toString(), ex);
			throw new FailedArchivingException(mail, ex);
		}
	}

	/**
	 * Removes the message from the specified index.
	 *
	 * @param document ObservedMailDocument to be removed in the index.
	 * @param removeReason Reason of the removal.
	 * @throws IOException Error creating the Lucene document.
	 * @throws FailedArchivingException Error removing the message from the index.
	 */
	@Override
	public void removeDocument(
			RemovedMailDocument document, String removeReason)
			throws IOException, FailedArchivingException {
				// Removal uses the same document building as indexing, so the removed mail is
				// wrapped as an ArchivedMailDocument first.
				ArchivedMailDocument archivedMailDocument =
					new ArchivedMailDocument(
						document.getDocument(), document.getMailDocumentId());
				ObservedDocument observedDocument
					= LuceneUtils.createLuceneDocument(benno, archivedMailDocument);
				// Only removal completion is reported back to the mail. Indexing callbacks are
				// ignored here.
				DocumentListener mailStatusListener = new DocumentListener() {
					@Override
					public void indexingFinished() {}

					@Override
					public void removingFinished() {
						document.getDocument().removingFinished();
					}

					@Override
					public void indexingError(Exception ex) {}

				};
				observedDocument.addDocumentListener(mailStatusListener);
				// Any exception from the writer becomes a FailedArchivingException for the removed
				// mail.
				try {
					LuceneIndexWriter.removeDocument(observedDocument, removeReason);
				} catch (Exception ex) {
					LOGGER.fatal("Cannot remove message "
						+ "\"" + document.getDocument().toString(), ex);
					throw new FailedArchivingException(document.getDocument(), ex);
				}
	}

	@Override
	public boolean optimize() {
		// An IOException is logged and reported as false. Other exceptions propagate to the
		// caller.
		boolean successful = false;
		try {
			successful = LuceneIndexWriter.optimize();
		} catch (IOException ex) {
			LOGGER.error(ex);
		}
		return successful;
	}

	@Override
	public Directory getDirectory() {
		return directory;
	}

	@Override
	public String getIndexPathString() {
		return directoryPath;
	}

	@Override
	public Version getVersion() {
		return version;
	}

	@Override
	public void close() {
		// Read-only indexes have no writer to close. Any failure while closing is logged and never
		// thrown.
		try {
			if (!readOnly)
				closeIndexWriter();
		} catch (Exception e) {
			LOGGER.error("Could not shut down Lucene index", e);
		}
	}

	@Override
	public void configure(IIndexConfig index) throws ConfigurationException {
		// Only the directory is checked; other settings in the new config are not applied. Path
		// equality ignores extra slashes, so "archive/idx/" equals "archive/idx". A relative path
		// and an absolute path to the same directory still count as different.
		if (index instanceof LuceneIndexConfig) {
			LuceneIndexConfig indexConfig = (LuceneIndexConfig) index;
			String directory = indexConfig.getDirectory();
			if (!Paths.get(directory)
					.equals(Paths.get(directoryPath))) {
				throw new ConfigurationException(
					getBoxHolder(), "index directory cannot be changed on the fly");

			}
		} else {
			// Configs that are not LuceneIndexConfig are rejected, not ignored.
			throw new ConfigurationException(getBoxHolder(), "invalid lucene index configuration");
		}
	}
}
